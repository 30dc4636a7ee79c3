/*
 * Converts reflected wildcard and type-variable bounds into serializable bound objects, each of
 * which can test a GenericType for assignability and report the JVM class it erases to. A wildcard
 * with any lower bound becomes a lower bound. Otherwise, a single Object upper bound counts as no
 * bound at all. Parsing then returns null, so callers must treat null as unbounded.
 */
package net.velrario.research.mockingp2.generation.typing.bound

import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType

import kotlinx.serialization.Serializable

import net.velrario.research.mockingp2.generation.typing.GenericType

@Serializable
sealed class TypeBound {

    abstract val bounds: List<GenericType>

    abstract fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean
    abstract fun getJvmClass(classLoader: ClassLoader): Class<*>

    companion object {
        fun parse(wildcardType: WildcardType): TypeBound? {
            val lBounds = wildcardType.lowerBounds
            return when {
                lBounds.isNotEmpty() -> TypeLowerBound(lBounds.map(GenericType::parse))
                // Plain ? and ? extends Object land here and give null.
                hasObjectBound(wildcardType) -> null
                else -> wildcardType.upperBounds.takeIf { it.isNotEmpty() }?.let{ TypeUpperBound(it.map(GenericType::parse)) }
            }
        }

        fun parse(typeVariable: TypeVariable<*>): TypeUpperBound? = if (hasObjectBound(typeVariable)) {
            null
        } else {
            TypeUpperBound(
                typeVariable.bounds.map(GenericType::parse)
            )
        }

        private fun hasObjectBound(typeVariable: TypeVariable<*>): Boolean {
            val bounds = typeVariable.bounds
            // The check is by exact type name, so a variable like T extends Object & Comparable
            // keeps both of its bounds.
            return bounds.size == 1 && bounds[0].typeName == "java.lang.Object"
        }

        private fun hasObjectBound(wildcardType: WildcardType): Boolean {
            val bounds = wildcardType.upperBounds
            return bounds.size == 1 && bounds[0].typeName == "java.lang.Object"
        }


    }
}
