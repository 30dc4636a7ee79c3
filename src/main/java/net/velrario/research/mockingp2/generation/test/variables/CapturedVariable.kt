/*
 * Holds a captured variable's generic type and name, plus an id that GenerationConfig supplies
 * when none is passed. Equality and hashing rest only on the name.
 */
package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * A placeholder for a captured variable.
 */
@Serializable
data class CapturedVariable(
    override val type: GenericType,
    override val variableName: String,
    override val uniqueId: Int = GenerationConfig.generateId()
) : Variable(), PredefinedVariable {
    fun clone(): CapturedVariable {
        // The id is left out, so the clone gets a fresh one from GenerationConfig.generateId(),
        // yet it still equals this instance because the name matches.
        return CapturedVariable(type, variableName)
    }

    // Equality only considers the variable name.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CapturedVariable

        if (variableName != other.variableName) return false

        return true
    }

    override fun hashCode(): Int {
        return variableName.hashCode()
    }
}
