package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable

/**
 * A variable holding a Mockito mock.
 */
@Serializable
sealed class MockObject : Variable()
