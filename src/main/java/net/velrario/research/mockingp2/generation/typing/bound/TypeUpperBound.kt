package net.velrario.research.mockingp2.generation.typing.bound

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.typing.TypeVariable

@Serializable
class TypeUpperBound(override val bounds: List<GenericType>) : TypeBound() {
    /**
     * Every bound must accept the candidate, so several bounds act together as an intersection; an
     * empty list accepts anything.
     */
    override fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean {
        return if (other is TypeVariable) {
            // If the variable's bound is not a TypeUpperBound, the answer is false.
            val otherBound = other.bound as? TypeUpperBound ?: return false
            // each of our bounds must accept at least one of the other variable's upper bounds
            bounds.all { lhs -> otherBound.bounds.any { rhs -> lhs.isAssignableFrom(rhs, classLoader) } }
        } else
            bounds.all { it.isAssignableFrom(other, classLoader) }
    }

    /**
     * Only the first bound picks the JVM class; an empty list makes first() throw.
     */
    override fun getJvmClass(classLoader: ClassLoader) = bounds.first().getJvmClass(classLoader)

    /**
     * Prints like "extends A&B", using raw names.
     */
    override fun toString(): String = "extends ${bounds.joinToString("&") { it.rawTypeName }}"
}
