package net.velrario.research.mockingp2.generation.typing

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.typing.bound.TypeUpperBound

/**
 * The type of a normal class (not array)
 */
@Serializable
class GenericClassType(
    /**
     * Type name of the class type excluding type parameters
     *
     * E.g., (
     *      (packageA.A) -> packageA.A,
     *      (packageA.B<T>) -> packageA.B
     * )
     */
    override val rawTypeName: String,
    /**
     * Type parameters of the class type
     *
     * E.g., (
     *      (packageA.A) -> [],
     *      (packageA.B<C>) -> [C],
     *      (packageA.B<T, Q>) -> [T, Q],
     *      (packageA.B<Q extends packageC.D>) -> [Q extends packageC.D]
     * )
     */
    override var typeParameters: List<GenericType> = listOf(),
    /**
     * Whether the class is final
     */
    val isFinal: Boolean
) : GenericType() {

    override fun isMaterialized(): Boolean {
        return typeParameters.all { it.isMaterialized() }
    }

    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericClassType {
        return GenericClassType(
            rawTypeName,
            typeParameters.map {
                // Parameters that are already materialized are kept as the same instances.
                if (it.isMaterialized()) it
                else it.materialize(typeMapping)
            },
            isFinal
        )
    }

    /**
     * Check if `other` can be assigned into this type
     */
    override fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean {
        // Arrays are never accepted here, even when this type is Object.
        if (other is GenericArrayType) return false

        // A type variable fits if any of its upper bounds fits. With any other kind of bound, only
        // Object accepts it.
        if (other is TypeVariable) {
            return if (other.bound is TypeUpperBound) {
                (other.bound as TypeUpperBound).bounds.any { this.isAssignableFrom(it, classLoader) }
            } else {
                this.isObjectType()
            }
        }

        val thisClass = getJvmClass(classLoader)
        val otherClass = other.getJvmClass(classLoader)
        return thisClass.isAssignableFrom(otherClass)
    }

    /**
     * Entries in reversedPrimitiveTypes resolve without the loader. Any other name goes to
     * loadClass, which throws ClassNotFoundException when it is absent.
     */
    override fun getJvmClass(classLoader: ClassLoader): Class<*> =
        reversedPrimitiveTypes.getOrElse(this) { classLoader.loadClass(rawTypeName) }

    private fun isObjectType(): Boolean {
        return rawTypeName == Object::class.java.typeName
    }

    override fun toString(): String {
        val result = StringBuilder(rawTypeName)
        if (typeParameters.isNotEmpty()) {
            // Parameters are joined with a bare comma, e.g. packageA.B<T,Q>.
            result.append("<${typeParameters.joinToString(",")}>")
        }
        return result.toString()
    }

    /**
     * Equality and hashCode use rawTypeName only, so packageA.B<C> equals packageA.B<D>. isFinal
     * is ignored too.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other is GenericArrayType) return false
        if (other !is GenericClassType) return false

        if (rawTypeName != other.rawTypeName) return false
        return true
    }

    override fun hashCode(): Int {
        return rawTypeName.hashCode()
    }
}
