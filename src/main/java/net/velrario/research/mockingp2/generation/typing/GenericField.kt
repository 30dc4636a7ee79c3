/*
 * Describes a reflected field by its declaring class type, name, generic type and staticness, so
 * it can be serialized, resolved back to a Field through a class loader, and materialized by
 * substituting type variables in both of its types.
 */
package net.velrario.research.mockingp2.generation.typing

import java.lang.reflect.Field

import net.velrario.research.mockingp2.generation.isStatic

import kotlinx.serialization.Serializable

@Serializable
class GenericField(
    val declaringType: GenericClassType,
    val fieldName: String,
    val fieldType: GenericType,
    val isStatic: Boolean
) : GenericDeclaration<GenericField> {
    companion object {
        /**
         * Builds the description from a reflected Field; the declaring class must parse to a
         * GenericClassType, or the cast throws.
         */
        fun parse(jvmField: Field): GenericField {
            return GenericField(
                GenericType.parse(jvmField.declaringClass) as GenericClassType,
                jvmField.name,
                GenericType.parse(jvmField.genericType),
                jvmField.isStatic
            )
        }
    }

    /**
     * Class.getField finds only public fields, including inherited ones, so a non-public field
     * name throws NoSuchFieldException.
     */
    fun getJvmField(classLoader: ClassLoader): Field {
        return declaringType.getJvmClass(classLoader).getField(fieldName)
    }

    override val typeParameters: List<GenericType>
        get() = declaringType.typeParameters

    override fun isMaterialized(): Boolean {
        return declaringType.isMaterialized() && fieldType.isMaterialized()
    }

    /**
     * Name and staticness carry over unchanged; only the two types are rewritten through the
     * mapping.
     */
    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericField {
        return GenericField(
            declaringType.materialize(typeMapping),
            fieldName,
            fieldType.materialize(typeMapping),
            isStatic
        )
    }
}
