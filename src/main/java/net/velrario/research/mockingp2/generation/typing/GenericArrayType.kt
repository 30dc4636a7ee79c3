/*
 * Models an array type by wrapping a component GenericType and deferring to it: the raw name,
 * materialization state and type parameters all come from the component. materialize rebuilds the
 * array around the materialized component, and assignability compares components recursively, so
 * nested arrays take the same path.
 */
package net.velrario.research.mockingp2.generation.typing

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.createArrayType

@Serializable
class GenericArrayType(val componentType: GenericType) : GenericType() {
    override val rawTypeName: String
        get() = "${componentType.rawTypeName}[]"

    override fun isMaterialized(): Boolean {
        return componentType.isMaterialized()
    }

    override var typeParameters: List<GenericType>
        get() = componentType.typeParameters
        set(value) {
            // Type parameters belong to the component, so this setter always throws an
            // IllegalStateException.
            error("Can not set the type parameter for ${this::class.qualifiedName}")
        }

    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericType {
        val componentType = componentType.materialize(typeMapping)
        return GenericArrayType(componentType)
    }

    /**
     * Check if `other` can be assigned into this type
     */
    override fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean {
        // Only another array can be assigned here; any other kind of type is rejected without
        // checking components.
        if (other !is GenericArrayType) return false
        return componentType.isAssignableFrom(other.componentType, classLoader)
    }

    override fun getJvmClass(classLoader: ClassLoader): Class<*> = createArrayType(componentType.getJvmClass(classLoader))

    override fun toString(): String {
        return "$componentType[]"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenericArrayType

        if (componentType != other.componentType) return false

        return true
    }

    override fun hashCode(): Int {
        // Seeding with the class hash keeps the result from being just the component's hash.
        var result = GenericArrayType::class.hashCode()
        result = 31 * result + componentType.hashCode()
        return result
    }
}
