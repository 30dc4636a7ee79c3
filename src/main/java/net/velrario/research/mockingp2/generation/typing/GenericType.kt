/*
 * Models JVM types as a serializable sealed hierarchy and builds them from Java reflection.
 * `parse` turns a reflective `Type` into a `GenericType` by recursing into components, arguments
 * and bounds. It caches class declarations by name and type variables by their reflective object,
 * so repeated or self-referencing lookups get the same instance. Parameterized types are built by
 * materializing a cached declaration with parsed arguments. Primitive, boxed, `String`, `Object`
 * and `void` types are parsed once, on first use, through a nested object.
 */
package net.velrario.research.mockingp2.generation.typing

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.isFinal
import net.velrario.research.mockingp2.generation.typing.bound.TypeBound

@Serializable
sealed class GenericType : GenericDeclaration<GenericType> {
    abstract val rawTypeName: String
    /**
     * Mutable so `parse` can cache a class type first and fill its parameters afterwards.
     */
    abstract override var typeParameters: List<GenericType>

    abstract fun isAssignableFrom(other: GenericType, classLoader: ClassLoader): Boolean
    abstract fun getJvmClass(classLoader: ClassLoader): Class<*>

    /**
     * `zip` pairs declared parameters with actual types by position and stops at the shorter list.
     * For `Map<K,V>` given `[String]`, only `K` is mapped.
     */
    fun materialize(actualParameterTypes: List<GenericType>): GenericType {
        return this.materialize(typeParameters.zip(actualParameterTypes).toMap())
    }

    fun createArrayType(): GenericArrayType {
        return GenericArrayType(this)
    }

    fun createClassType(): GenericClassType {
        // Wraps this type as the argument of `java.lang.Class`, so `String` becomes
        // `Class<String>`.
        return GenericClassType("java.lang.Class", listOf(this), true)
    }

    fun isVoidType(): Boolean {
        return this == voidType
    }

    fun isLiteralTypes(): Boolean {
        // The reversed map holds primitives, boxed wrappers and `void`. With `void` excluded, this
        // is true for the eight primitives, the eight wrappers and `String`.
        return rawTypeName != "void" && (reversedPrimitiveTypes.containsKey(this) || isStringType())
    }

    fun isStringType(): Boolean {
        return this == stringType
    }

    fun isClassType(): Boolean {
        return rawTypeName == "java.lang.Class"
    }

    fun isPrimitive(): Boolean {
        // True for boxed wrappers and `void` as well as the eight primitives, because the reversed
        // map has all seventeen entries.
        return reversedPrimitiveTypes.containsKey(this)
    }

    protected val reversedPrimitiveTypes: Map<GenericType, Class<*>>
        get() = internalReversedPrimitiveTypes

    /**
     * Only the eight primitive types get their JVM zero value. Boxed types, `void` and every other
     * type give `null`.
     */
    fun defaultValue(): Any? {
        return when (this) {
            booleanType -> false
            byteType -> 0.toByte()
            charType -> '\u0000'
            shortType -> 0.toShort()
            intType -> 0
            longType -> 0L
            floatType -> 0.0f
            doubleType -> 0.0
            else -> null
        }
    }

    companion object {
        /**
         * Keyed by `Class.name` and holding the declaration with its own type parameters. An entry
         * is stored before those parameters are parsed, so a reference back to the class during
         * that parsing returns the entry instead of recursing again.
         */
        private val knownTypes = mutableMapOf<String, GenericType>()
        /**
         * Keyed by the reflective variable. An entry is stored before its bound is parsed, so
         * reaching the same variable while parsing the bound returns this instance.
         */
        private val knownTypeVariables = mutableMapOf<java.lang.reflect.TypeVariable<*>, net.velrario.research.mockingp2.generation.typing.TypeVariable>()

        /**
         * Reading it parses the built-in types first, so it is filled whenever it is read from
         * outside.
         */
        val primitiveTypes: Map<Class<*>, GenericType>
            get() = BuiltinTypes.primitiveTypes

        /**
         * Inverse of `primitiveTypes`, used to look up by `GenericType`. It is built on first
         * access, after `BuiltinTypes` has filled the map.
         */
        private val internalReversedPrimitiveTypes by lazy {
            primitiveTypes.toList().associate { it.second to it.first }
        }

        val objectType: GenericType get() = BuiltinTypes.objectType
        val stringType: GenericType get() = BuiltinTypes.stringType
        val booleanType: GenericType get() = BuiltinTypes.booleanType
        val byteType: GenericType get() = BuiltinTypes.byteType
        val charType: GenericType get() = BuiltinTypes.charType
        val shortType: GenericType get() = BuiltinTypes.shortType
        val intType: GenericType get() = BuiltinTypes.intType
        val longType: GenericType get() = BuiltinTypes.longType
        val floatType: GenericType get() = BuiltinTypes.floatType
        val doubleType: GenericType get() = BuiltinTypes.doubleType
        val booleanObjectType: GenericType get() = BuiltinTypes.booleanObjectType
        val byteObjectType: GenericType get() = BuiltinTypes.byteObjectType
        val charObjectType: GenericType get() = BuiltinTypes.charObjectType
        val shortObjectType: GenericType get() = BuiltinTypes.shortObjectType
        val intObjectType: GenericType get() = BuiltinTypes.intObjectType
        val longObjectType: GenericType get() = BuiltinTypes.longObjectType
        val floatObjectType: GenericType get() = BuiltinTypes.floatObjectType
        val doubleObjectType: GenericType get() = BuiltinTypes.doubleObjectType
        val voidType: GenericType get() = BuiltinTypes.voidType

        /**
         * The built-in types are parsed on first use, not while GenericType itself initialises:
         * creating a class type needs GenericType's serializer, which is set up only at the end
         * of that initialisation.
         */
        private object BuiltinTypes {
            /**
             * Declared first, so it is already empty when the parses below run and none of them
             * takes the primitive branch. For example, `int` goes through the `Class` branch and
             * becomes a class type named "int".
             */
            var primitiveTypes: Map<Class<*>, GenericType> = emptyMap()

            val objectType = parse(Any::class.java)
            val stringType = parse(String::class.java)
            val booleanType = parse(Boolean::class.javaPrimitiveType!!)
            val byteType = parse(Byte::class.javaPrimitiveType!!)
            val charType = parse(Char::class.javaPrimitiveType!!)
            val shortType = parse(Short::class.javaPrimitiveType!!)
            val intType = parse(Int::class.javaPrimitiveType!!)
            val longType = parse(Long::class.javaPrimitiveType!!)
            val floatType = parse(Float::class.javaPrimitiveType!!)
            val doubleType = parse(Double::class.javaPrimitiveType!!)
            val booleanObjectType = parse(Boolean::class.javaObjectType)
            val byteObjectType = parse(Byte::class.javaObjectType)
            val charObjectType = parse(Char::class.javaObjectType)
            val shortObjectType = parse(Short::class.javaObjectType)
            val intObjectType = parse(Int::class.javaObjectType)
            val longObjectType = parse(Long::class.javaObjectType)
            val floatObjectType = parse(Float::class.javaObjectType)
            val doubleObjectType = parse(Double::class.javaObjectType)
            val voidType = parse(Void.TYPE)

            // Filled only after the types above have been parsed, so parse() sees an empty map while creating them
            init {
                primitiveTypes = mapOf(
                    Boolean::class.javaPrimitiveType!! to booleanType,
                    Byte::class.javaPrimitiveType!! to byteType,
                    Char::class.javaPrimitiveType!! to charType,
                    Short::class.javaPrimitiveType!! to shortType,
                    Int::class.javaPrimitiveType!! to intType,
                    Long::class.javaPrimitiveType!! to longType,
                    Float::class.javaPrimitiveType!! to floatType,
                    Double::class.javaPrimitiveType!! to doubleType,
                    Boolean::class.javaObjectType to booleanObjectType,
                    Byte::class.javaObjectType to byteObjectType,
                    Char::class.javaObjectType to charObjectType,
                    Short::class.javaObjectType to shortObjectType,
                    Int::class.javaObjectType to intObjectType,
                    Long::class.javaObjectType to longObjectType,
                    Float::class.javaObjectType to floatObjectType,
                    Double::class.javaObjectType to doubleObjectType,
                    Void.TYPE to voidType
                )
            }
        }

        /**
         * `T::class.java` is the erased class, so `parse<List<String>>()` yields the `List`
         * declaration with its own type parameters, not `List<String>`.
         */
        inline fun <reified T> parse(): GenericType = parse(T::class.java)

        fun parse(jvmType: Type): GenericType {
            return when (jvmType) {
                in primitiveTypes -> {
                    primitiveTypes.getValue(jvmType as Class<*>)
                }

                is ParameterizedType -> {
                    // When the raw class is cached and every argument is concrete, it is
                    // materialized. If any argument is a type variable, the cached declaration is
                    // returned unchanged. For example, `List<E>` as seen inside its own
                    // declaration resolves to the cached `List`.
                    if (knownTypes.containsKey(jvmType.rawType.typeName)) {
                        var result = knownTypes.getValue(jvmType.rawType.typeName)

                        if (jvmType.actualTypeArguments.none { it is java.lang.reflect.TypeVariable<*> }) {
                            check(jvmType.actualTypeArguments.all { it != null })

                            result = result.materialize(jvmType.actualTypeArguments.map {
                                parse(it)
                            })
                        }

                        result
                    } else {
                        // Parsing the raw `Class` creates and caches the declaration. Unlike the
                        // cached branch, this path materializes even when the arguments are type
                        // variables.
                        val result = parse(jvmType.rawType)
                        knownTypes[result.rawTypeName] = result

                        // The cached raw type keeps its declared parameters; this parameterization
                        // is materialized into a new type.
                        result.materialize(jvmType.actualTypeArguments.map {
                            parse(it)
                        })
                    }
                }

                is java.lang.reflect.TypeVariable<*> -> {
                    if (knownTypeVariables.containsKey(jvmType)) {
                        knownTypeVariables.getValue(jvmType)
                    } else {
                        // Created with a `null` bound and registered before `TypeBound.parse`
                        // runs, so the bound is attached afterwards.
                        val result = net.velrario.research.mockingp2.generation.typing.TypeVariable(jvmType.name, null)
                        knownTypeVariables[jvmType] = result
                        result.bound = TypeBound.parse(jvmType)

                        result
                    }
                }

                is WildcardType -> {
                    // Wildcards are not cached; every occurrence yields a new variable named "?"
                    // carrying the parsed bound.
                    net.velrario.research.mockingp2.generation.typing.TypeVariable("?", TypeBound.parse(jvmType))
                }

                is Class<*> -> {
                    // Arrays are not cached and nest by recursion on the component type. `int[][]`
                    // becomes an array type of an array type of `int`.
                    if (jvmType.isArray) {
                        GenericArrayType(
                            parse(jvmType.componentType)
                        )
                    } else {
                        if (knownTypes.containsKey(jvmType.name)) {
                            knownTypes[jvmType.name]!!
                        } else {
                            var name = jvmType.name
                            check(!name.endsWith("[]")) {
                                "Arrays should not go here"
                            }

                            // The new type starts without parameters and is cached before
                            // `typeParameters` is filled below.
                            val result = GenericClassType(name, isFinal = jvmType.isFinal)
                            knownTypes[result.rawTypeName] = result
                            result.typeParameters = jvmType.typeParameters.map {
                                parse(it)
                            }

                            result
                        }
                    }
                }

                is java.lang.reflect.GenericArrayType -> {
                    GenericArrayType(
                        parse(jvmType.genericComponentType)
                    )
                }

                else -> {
                    // Any other `Type` implementation ends parsing with an
                    // `IllegalStateException`.
                    error("Oops")
                }
            }
        }
    }
}
