/*
 * Holds a generated mock value of a generic type, with an id from GenerationConfig by default.
 * Equality and hashing use only that id.
 */
package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * A generated mock value.
 */
@Serializable
data class GeneratedMockObject(
    override val type: GenericType,
    override val uniqueId: Int = GenerationConfig.generateId()
) : MockObject() {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GeneratedMockObject) return false

        if (uniqueId != other.uniqueId) return false

        return true
    }

    override fun hashCode(): Int {
        // Two mocks of the same type with different ids stay distinct in sets and map keys.
        return uniqueId
    }
}
