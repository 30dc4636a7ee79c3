/*
 * Represents a constructor of a generic class by its declaring type, its own type parameters and
 * its generic parameter types, usually built from a reflected constructor by parse. materialize
 * substitutes types through a mapping across all three parts and returns a new instance rather
 * than changing this one. materializeUsingDeclaringType derives that mapping from a concrete
 * declaring type. getJvmConstructor turns the parameter types into classes through a class loader
 * and finds the matching reflective constructor.
 */
package net.velrario.research.mockingp2.generation.typing

import java.lang.reflect.Constructor

import kotlinx.serialization.Serializable

@Serializable
class GenericConstructor(
        val declaringType: GenericClassType,
        override val typeParameters: List<GenericType>,
        override val parameterTypes: List<GenericType>
) : GenericDeclaration<GenericConstructor>, GenericInvokable {
    /**
     * Checks the declaring type and parameter types but not typeParameters.
     */
    override fun isMaterialized(): Boolean = declaringType.isMaterialized() && parameterTypes.all { it.isMaterialized() }

    fun materializeUsingDeclaringType(declaringType: GenericClassType): GenericConstructor {
        // Equal counts are required because zip would otherwise silently drop unpaired parameters.
        require(declaringType.typeParameters.size == this.declaringType.typeParameters.size)
        // Pairs parameters by position, e.g. declared Box<T> with given Box<String> yields {T ->
        // String}.
        val paramMap = this.declaringType.typeParameters.zip(declaringType.typeParameters).toMap()
        return materialize(paramMap)
    }

    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericConstructor {
        val type = declaringType.materialize(typeMapping)
        val typeParameters = this.typeParameters.map { it.materialize(typeMapping) }
        val parameterTypes = this.parameterTypes.map { it.materialize(typeMapping) }
        return GenericConstructor(type, typeParameters, parameterTypes)
    }

    fun getJvmConstructor(classLoader: ClassLoader): Constructor<*> {
        val jvmType = declaringType.getJvmClass(classLoader)
        val jvmParameterTypes = parameterTypes.map { it.getJvmClass(classLoader) }
        return try {
            getFromAllConstructors(jvmType, jvmParameterTypes)
        } catch (e: NoSuchMethodException) {
            // Fall back to the only constructor with a matching parameter count, if it is unique
            val candidatesByParameterCount = allConstructors(jvmType).filter { it.parameterCount == parameterTypes.size }
            // With zero or several candidates the original NoSuchMethodException is rethrown.
            if (candidatesByParameterCount.size == 1) {
                candidatesByParameterCount.single()
            } else {
                throw e
            }
        }
    }

    // Looks up a declared constructor first, then a public (possibly inherited-visibility) one
    private fun <T> getFromAllConstructors(jvmType: Class<T>, parameterTypes: List<Class<*>>): Constructor<T> {
        return try {
            jvmType.getDeclaredConstructor(*parameterTypes.toTypedArray())
        } catch (e: Throwable) {
            jvmType.getConstructor(*parameterTypes.toTypedArray())
        }
    }

    private fun <T> allConstructors(jvmType: Class<T>): List<Constructor<*>> {
        // constructors holds the public ones, which declaredConstructors also contains, so
        // distinct drops those duplicates.
        return (jvmType.constructors + jvmType.declaredConstructors).distinct()
    }

    override fun toString(): String {
        return "$declaringType::constructor(${parameterTypes.joinToString(", ")})"
    }

    companion object {
        fun parse(jvmConstructor: Constructor<*>): GenericConstructor {
            val declaringClass = jvmConstructor.declaringClass
            // The `as` cast throws ClassCastException if parsing the declaring class yields
            // another kind of GenericType.
            val type = GenericType.parse(declaringClass) as GenericClassType
            val typeParameters = jvmConstructor.typeParameters.map { GenericType.parse(it) }
            val parameterTypes = jvmConstructor.genericParameterTypes.map { GenericType.parse(it) }
            return GenericConstructor(type, typeParameters, parameterTypes)
        }
    }
}
