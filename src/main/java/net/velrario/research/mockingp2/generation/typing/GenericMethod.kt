/*
 * Models one method's generic signature: its declaring type, name, static flag, type parameters,
 * parameter types and return type. Substitution of type variables happens in materialize(Map); the
 * other materialize entry points only build that map by pairing one list of type parameters, by
 * position, with concrete types. The companion's parse builds an instance from a reflective
 * Method, and getJvmMethod goes back from an instance to a Method through a class loader. Equality
 * looks only at the declaring type, the name, the static flag and the type-parameter count.
 */
package net.velrario.research.mockingp2.generation.typing

import java.lang.reflect.Method
import java.lang.reflect.Modifier
import net.velrario.research.mockingp2.generation.GenerationConfig
import kotlinx.serialization.Serializable

@Serializable
class GenericMethod(
    val declaringType: GenericClassType,
    val name: String,
    val isStatic: Boolean,
    override val typeParameters: List<GenericType>,
    override val parameterTypes: List<GenericType>,
    val returnType: GenericType
) : GenericDeclaration<GenericMethod>, GenericInvokable {
    override fun isMaterialized(): Boolean {
        // Including declaringType means a method of a class whose own type parameters are still
        // open counts as not materialized.
        return (typeParameters + parameterTypes + declaringType + returnType).all { it.isMaterialized() }
    }

    fun materializeUsingReturnType(materializedReturnType: GenericType): GenericMethod {
        // Pairs by position, so a return type List<T> given List<String> yields the mapping T to
        // String; a count mismatch fails with IllegalArgumentException.
        require(materializedReturnType.typeParameters.size == returnType.typeParameters.size)
        val paramMap = returnType.typeParameters.zip(materializedReturnType.typeParameters).toMap()
        return materialize(paramMap)
    }

    fun materializeUsingDeclaringType(declaringType: GenericClassType): GenericMethod {
        // Same positional pairing as above, but over the class's type parameters, for
        // instance-method signatures that use the class's variables.
        require(declaringType.typeParameters.size == this.declaringType.typeParameters.size)
        val paramMap = this.declaringType.typeParameters.zip(declaringType.typeParameters).toMap()
        return materialize(paramMap)
    }

    override fun materialize(typeMapping: Map<GenericType, GenericType>): GenericMethod {
        // Builds a new instance and leaves this one unchanged; the name and static flag are copied
        // as they are.
        val type = declaringType.materialize(typeMapping)
        return GenericMethod(
            type,
            name,
            isStatic,
            typeParameters.map { it.materialize(typeMapping) },
            parameterTypes.map { it.materialize(typeMapping) },
            returnType.materialize(typeMapping)
        )
    }

    fun materialize(actualParams: List<GenericClassType>): GenericMethod {
        // Pairs the method's own type parameters, in declaration order, with the supplied concrete
        // types.
        require(actualParams.size == typeParameters.size)
        val paramMap = typeParameters.zip(actualParams).toMap()
        return materialize(paramMap)
    }

    fun getJvmMethod(classLoader: ClassLoader): Method {
        val jvmDeclaringClass = declaringType.getJvmClass(classLoader)
        // Type variables are replaced by their first bound, as JVM erasure does, so that the
        // reflective lookup sees the erased descriptor; a variable with no bound becomes Object.
        val boundParameterTypes = parameterTypes.map {
            if (it is TypeVariable) {
                it.bound?.bounds?.first() ?: GenericType.objectType
            } else {
                it
            }
        }
        val parameterClasses = boundParameterTypes.map { it.getJvmClass(classLoader) }
        try {
            // Exact lookup by name and erased parameter classes; the fallback below runs only if
            // this throws NoSuchMethodException.
            return jvmDeclaringClass.getFromAllMethods(name, parameterClasses)
        } catch (e: NoSuchMethodException) {
            // Backup solution:
            // 1. Try with name
            // 2. Filter based on parameter size
            // 3. randomly choose one
            val candidatesByName = jvmDeclaringClass.allMethods().filter { it.name == name }
            // A single method with a matching name is returned even if its parameter count
            // differs.
            return if (candidatesByName.size == 1) {
                candidatesByName.single()
            } else {
                // Overloads are narrowed by arity only, using the unerased parameter list's size.
                val candidatesByParameterCount = candidatesByName.filter { it.parameterCount == parameterTypes.size }
                if (candidatesByParameterCount.size == 1) {
                    candidatesByParameterCount.single()
                } else {
                    // Throws NoSuchElementException when no candidate has the right parameter
                    // count; with several, the choice depends on GenerationConfig.random.
                    candidatesByParameterCount.random(GenerationConfig.random)
                }
            }
        }
    }

    // Looks among the declared methods first, then among the public (also inherited) ones
    private fun <T> Class<T>.getFromAllMethods(name: String, parameterTypes: List<Class<*>>): Method {
        return try {
            // getDeclaredMethod sees every visibility but only this class; any failure falls
            // through to getMethod, whose NoSuchMethodException reaches the caller's fallback.
            getDeclaredMethod(name, *parameterTypes.toTypedArray())
        } catch (e: Throwable) {
            getMethod(name, *parameterTypes.toTypedArray())
        }
    }

    private fun <T> Class<T>.allMethods(): List<Method> {
        // Public inherited methods plus all declared ones; distinct drops public declared methods
        // that appear in both arrays.
        return (methods + declaredMethods).distinct()
    }

    companion object {
        /**
         * Takes the declaring type from the caller, so it can be a parameterized form rather than
         * the one parsed from the raw class.
         */
        fun parse(declaringType: GenericClassType, jvmMethod: Method): GenericMethod {
            val name = jvmMethod.name
            val isStatic = Modifier.isStatic(jvmMethod.modifiers)
            val typeParameters = jvmMethod.typeParameters.map { GenericType.parse(it) }
            val parameterTypes = jvmMethod.genericParameterTypes.map { GenericType.parse(it) }
            val returnType = GenericType.parse(jvmMethod.genericReturnType)
            return GenericMethod(declaringType, name, isStatic, typeParameters, parameterTypes, returnType)
        }

        fun parse(jvmMethod: Method): GenericMethod {
            // The cast throws ClassCastException if parsing the class does not yield a
            // GenericClassType.
            val declaringType = GenericType.parse(jvmMethod.declaringClass) as GenericClassType
            val name = jvmMethod.name
            val isStatic = Modifier.isStatic(jvmMethod.modifiers)
            val typeParameters = jvmMethod.typeParameters.map { GenericType.parse(it) }
            val parameterTypes = jvmMethod.genericParameterTypes.map { GenericType.parse(it) }
            val returnType = GenericType.parse(jvmMethod.genericReturnType)
            return GenericMethod(declaringType, name, isStatic, typeParameters, parameterTypes, returnType)
        }
    }

    override fun toString(): String {
        return buildString {
            if (typeParameters.isNotEmpty()) {
                // The prefix appears only for generic methods; the rest reads
                // declaringType::name(params) -> returnType.
                append("<${typeParameters.joinToString(",")}> ")
            }
            append(declaringType)
            append("::")
            append(name)
            append("(${parameterTypes.joinToString(",")})")
            append(" -> ")
            append(returnType)
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GenericMethod

        if (declaringType != other.declaringType) return false
        if (name != other.name) return false
        if (isStatic != other.isStatic) return false
        // Parameter and return types are ignored, so overloads of equal arity, and a method and
        // its materialized copies, compare equal.
        if (typeParameters.size != other.typeParameters.size) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes exactly the fields equals compares, keeping the two consistent.
        var result = declaringType.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + isStatic.hashCode()
        result = 31 * result + typeParameters.size.hashCode()
        return result
    }
}
