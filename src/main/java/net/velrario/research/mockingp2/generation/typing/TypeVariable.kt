/*
 * Models a named type variable whose optional bound decides which types it accepts and which JVM
 * class stands for it; the bound is excluded from serialization, so a decoded variable is
 * unbounded and accepts any type.
 */
package net.velrario.research.mockingp2.generation.typing

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

import net.velrario.research.mockingp2.generation.typing.bound.TypeBound

@Serializable
class TypeVariable(
    val name: String,
    @Transient
    var bound: TypeBound? = null
) : GenericType() {
    /**
     * A type variable has no parameters of its own, so any assignment fails with an error.
     */
    override var typeParameters = listOf<GenericType>()
        set(list) {
            error("Can not set the type parameter for ${this::class.qualifiedName}")
        }

    @Transient
    private var materialized = false

    override val rawTypeName: String
        get() = name

    override fun isMaterialized(): Boolean {
        return materialized
    }

    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericType {
        // Looks itself up in the mapping; without an entry it stays unchanged.
        return typeMapping[this] ?: this
    }

    override fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean {
        return bound?.isAssignableFrom(other, classLoader) ?: true
    }

    override fun getJvmClass(classLoader: ClassLoader): Class<*> {
        // Copied into a local so the null check smart-casts the mutable property.
        val bound = bound
        return if (bound == null) {
            objectType.getJvmClass(classLoader)
        } else {
            bound.getJvmClass(classLoader)
        }
    }

    override fun toString(): String {
        val str = StringBuilder(name)
        if (bound != null) {
            str.append(" $bound")
        }
        return str.toString()
    }

}
