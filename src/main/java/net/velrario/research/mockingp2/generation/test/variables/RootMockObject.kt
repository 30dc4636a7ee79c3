package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * A mock created by the developer's test, known by its local variable name.
 */
@Serializable
data class RootMockObject(
    override val type: GenericType,
    override val variableName: String,
    override val uniqueId: Int = GenerationConfig.generateId()
) : MockObject(), PredefinedVariable {
    /**
     * The copy gets a fresh uniqueId but still equals this one, since equality rests on
     * variableName alone. Two roots with one name and different types are equal too.
     */
    fun clone(): RootMockObject {
        return RootMockObject(type, variableName)
    }

    // Equality only considers the variable name, so the roots of two test cases pair by name.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RootMockObject) return false
        return variableName == other.variableName
    }

    override fun hashCode(): Int = variableName.hashCode()
}
