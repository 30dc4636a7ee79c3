/*
 * Models a ? super bound: a candidate is accepted only if every listed lower bound fits into it,
 * and the bound always erases to Object.
 */
package net.velrario.research.mockingp2.generation.typing.bound

import kotlinx.serialization.Serializable

import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.typing.TypeVariable

@Serializable
class TypeLowerBound(override val bounds: List<GenericType>) : TypeBound() {

    override fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean =
        if (other is TypeVariable) {
            // Each lower bound must be assignable to some upper bound of the type variable.
            val bound = other.bound
            // If the variable's bound is missing or is not an upper bound, the check fails
            // outright.
            bound is TypeUpperBound &&
                    bounds.all { lhs -> bound.bounds.any { rhs -> rhs.isAssignableFrom(lhs, classLoader) } }
        } else {
            // The receiver here is other, the reverse of the type-variable branch.
            bounds.all { other.isAssignableFrom(it, classLoader) }
        }

    override fun getJvmClass(classLoader: ClassLoader): Class<*> = GenericType.objectType.getJvmClass(classLoader)

    /**
     * Bounds are joined with &, giving something like super A&B.
     */
    override fun toString(): String = "super ${bounds.joinToString(separator = "&") { it.rawTypeName }}"
}
