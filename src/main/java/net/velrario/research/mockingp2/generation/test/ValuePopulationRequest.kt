/*
 * Carries one value request: the target type, whether mocks and null are allowed, and the
 * remaining recursion depth.
 */
package net.velrario.research.mockingp2.generation.test

import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * By default null is allowed only for non-primitive types.
 */
data class ValuePopulationRequest(
    val requestedType: GenericType,
    val allowMock: Boolean = true,
    val allowNull: Boolean = !requestedType.isPrimitive(),
    val recursionDepth: Int = GenerationConfig.recursionDepthLimit,
)
