package net.velrario.research.mockingp2.generation.test.variables

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * The variable that a definition statement defines; it shares the statement's uniqueId.
 */
@Serializable
data class LocalVariable(
    override val type: GenericType,
    override val uniqueId: Int
) : Variable() {
    // Identity rests on uniqueId alone, so a decoded parameter equals its decoded definition.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalVariable) return false
        return uniqueId == other.uniqueId
    }

    /**
     * The hash agrees with equals, so decoded copies of a variable find the same map entry.
     */
    override fun hashCode(): Int = uniqueId
}
