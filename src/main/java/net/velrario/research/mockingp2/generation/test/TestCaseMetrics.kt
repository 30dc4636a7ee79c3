/*
 * Serializable counts of exercise instructions, assertions and assertEquals for a test case.
 */
package net.velrario.research.mockingp2.generation.test

import kotlinx.serialization.Serializable

@Serializable
data class TestCaseMetrics(
    val exerciseInstructions: Int,
    val assertions: Int,
    val assertEquals: Int,
)
