/*
 * Collects the API members that test generation may call to build values: static methods, public
 * fields, constructors, referenced types and exception types. setup must run before any search or
 * nominate call, because it fills the lateinit lists either by scanning a Spoon model of the test
 * class, the class under test, its superclasses and optionally a previous test, or, in unguided
 * mode, by copying the fixed well-known lists. The search functions then merge reflection on the
 * requested type with those scanned lists and return lazy sequences. Callers get candidates in a
 * fixed order and may see duplicates.
 */
package net.velrario.research.mockingp2.generation.valuepool

import java.lang.reflect.Modifier
import java.util.Arrays
import java.util.Collections
import java.util.Optional
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.GenerationInput
import net.velrario.research.mockingp2.generation.createArrayType
import net.velrario.research.mockingp2.generation.isStatic
import net.velrario.research.mockingp2.generation.typing.GenericConstructor
import net.velrario.research.mockingp2.generation.typing.GenericField
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType
import spoon.reflect.CtModel
import spoon.reflect.code.CtConstructorCall
import spoon.reflect.code.CtFieldRead
import spoon.reflect.code.CtInvocation
import spoon.reflect.declaration.CtConstructor
import spoon.reflect.declaration.CtElement
import spoon.reflect.declaration.CtField
import spoon.reflect.declaration.CtMethod
import spoon.reflect.declaration.CtType
import spoon.reflect.declaration.CtTypeMember
import spoon.reflect.reference.CtArrayTypeReference
import spoon.reflect.reference.CtTypeParameterReference
import spoon.reflect.reference.CtTypeReference
import spoon.reflect.visitor.filter.TypeFilter

object APICallPool {
    private val logger = KotlinLogging.logger {  }

    /**
     * Read from GenerationConfig on every access, so scans and searches use whatever loader is
     * configured at that moment.
     */
    internal val classLoader get() = GenerationConfig.classLoader

    /**
     * These lateinit lists are assigned only by setup; reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var cutRelatedMethodCalls: List<GenericMethod>
    internal lateinit var cutRelatedFieldRef: List<GenericField>
    internal lateinit var cutRelatedConstructorCalls: List<GenericConstructor>
    private lateinit var cutRelatedExceptions: List<GenericType>
    private lateinit var cutRelatedTypeReferences: List<GenericType>
    /**
     * Well-known plus scanned exceptions, minus any that are subtypes of an exception the test
     * metadata expects from assertThrows.
     */
    private lateinit var allowedExceptions: Set<GenericType>

    /**
     * Each single call throws at object initialisation unless exactly one public method has that
     * name.
     */
    internal val wellKnownAPIs = buildList {
        add(Arrays::class.java.methods.single { it.name == "asList" })
        add(Optional::class.java.methods.single { it.name == "of" })
        add(Arrays::class.java.methods.single { it.name == "asList" })
        addAll(Collections::class.java.methods.filter { it.name.startsWith("unmodifiable") || it.name.startsWith("synchronized") })
    }.map { GenericMethod.parse(it) }

    private val wellKnownExceptions = listOf(
        RuntimeException::class.java,
        java.io.IOException::class.java,
        IllegalArgumentException::class.java,
        IllegalStateException::class.java
    ).map { GenericType.parse(it) }

    /**
     * Only the public constructors of the four exception classes are kept.
     */
    internal val wellKnownConstructors = listOf(
        RuntimeException::class.java,
        java.io.IOException::class.java,
        IllegalArgumentException::class.java,
        IllegalStateException::class.java
    ).flatMap { it.constructors.toList() }
        .filter { Modifier.isPublic(it.modifiers) }
        .map { GenericConstructor.parse(it) }

    private fun logLoadingFailed(element: CtTypeMember) {
        logger.warn("Failed to load ${element.declaringType.qualifiedName}::${element.simpleName}")
    }

    /**
     * Parameter types are resolved to Class objects first, because getMethod needs the exact
     * erased signature. getMethod sees only public methods, inherited ones included. Any failure
     * is logged and yields null, so the caller drops the entry.
     */
    private fun toGenericMethodOrNull(method: CtMethod<*>) =
        runCatching {
            val jvmParamTypes = method.parameters.map { it.type }.map { resolveJvmType(it) }
            classLoader.loadClass(method.declaringType.qualifiedName)
                .getMethod(method.simpleName, *jvmParamTypes.toTypedArray())
        }.map { GenericMethod.parse(it) }
            .onFailure { logLoadingFailed(method) }.getOrNull()

    /**
     * getDeclaredConstructor finds constructors of any visibility, but only those declared by the
     * class itself.
     */
    private fun toGenericConstructorOrNull(constructor: CtConstructor<*>) =
        runCatching {
            val jvmParamTypes = constructor.parameters.map { it.type }.map { resolveJvmType(it) }
            classLoader.loadClass(constructor.declaringType.qualifiedName)
                .getDeclaredConstructor(*jvmParamTypes.toTypedArray())
        }.map { GenericConstructor.parse(it) }.onFailure { logLoadingFailed(constructor) }.getOrNull()

    /**
     * Resolves recursively for arrays. For example, int[] resolves its component int through the
     * primitive table, and createArrayType then wraps it. A type parameter uses its superclass
     * reference when there is one, otherwise Object.
     */
    private fun resolveJvmType(ref: CtTypeReference<*>): Class<*> = when {
        ref.isArray -> createArrayType(resolveJvmType((ref as CtArrayTypeReference<*>).componentType))
        ref is CtTypeParameterReference -> ref.superclass?.let { resolveJvmType(it) } ?: classLoader.loadClass("java.lang.Object")
        else -> GenericType.primitiveTypes.keys.singleOrNull { it.name == ref.qualifiedName } ?: classLoader.loadClass(ref.qualifiedName)
    }

    private fun toGenericFieldOrNull(field: CtField<*>) =
        runCatching { classLoader.loadClass(field.declaringType.qualifiedName).getDeclaredField(field.simpleName) }
            .map { GenericField.parse(it) }.onFailure { logLoadingFailed(field) }.getOrNull()

    /**
     * The requested class's public static fields come first, but only those whose declared type
     * names exactly the raw type, so subtypes are not included here. Scanned fields follow when
     * their type is assignable to the request.
     */
    fun searchForFields(requestedType: GenericType): Sequence<GenericField> = sequence {
        val jvmType = requestedType.getJvmClass(classLoader)
        jvmType.fields
            .filter { it.isStatic && it.type.typeName == requestedType.rawTypeName }
            .map { GenericField.parse(it) }
            .forEach { this.yield(it) }

        yieldAll(
            cutRelatedFieldRef
                .filter { requestedType.isAssignableFrom(it.fieldType, classLoader) }
        )
    }

    /**
     * Yields in three stages: well-known APIs with an assignable return type, then the requested
     * class's public static methods returning exactly its raw type, then scanned methods with an
     * assignable return type.
     */
    fun searchForMethods(returnType: GenericType): Sequence<GenericMethod> = sequence {
        wellKnownAPIs.forEach { if (returnType.isAssignableFrom(it.returnType, classLoader)) this.yield(it) }

        val jvmType = returnType.getJvmClass(classLoader)
        jvmType.methods
            .filter { it.isStatic && it.returnType.typeName == returnType.rawTypeName }
            .map { GenericMethod.parse(it) }
            .forEach { this.yield(it) }

        yieldAll(
            cutRelatedMethodCalls
                .filter { returnType.isAssignableFrom(it.returnType, classLoader) }
        )
    }

    /**
     * The well-known constructors and those seen in the scanned code come first, kept when their
     * declaring type is assignable to the requested type. The requested type's own public
     * constructors are appended after them.
     */
    fun searchForConstructors(returnType: GenericType): Sequence<GenericConstructor> {
        return sequence {
            yieldAll(wellKnownConstructors)
            yieldAll(cutRelatedConstructorCalls)
        }.filter { constructor ->
            returnType.isAssignableFrom(constructor.declaringType, classLoader)
        } + returnType.scanConstructors(classLoader)
    }

    // Public constructors of the type itself, unless it is abstract
    private fun GenericType.scanConstructors(classLoader: ClassLoader): List<GenericConstructor> =
        getJvmClass(classLoader).takeIf { !Modifier.isAbstract(it.modifiers) }
            ?.declaredConstructors
            ?.filter { Modifier.isPublic(it.modifiers) }
            ?.map { GenericConstructor.parse(it) }
            ?: emptyList()

    fun searchExceptionTypes(): Set<GenericType> {
        return allowedExceptions
    }

    /**
     * Returns Any whenever no type references were scanned, which is always the case in unguided
     * mode.
     */
    fun nominateClassType(): GenericType {
        return cutRelatedTypeReferences.randomOrNull() ?: GenericType.parse<Any>()
    }

    fun setup(input: GenerationInput, isUnguidedMode: Boolean, usePrevTestScript: Boolean) {
        if (!isUnguidedMode) {
            logger.info("Scanning API call candidates in target project.")
            // The scanned types must be found before scanAPICalls, which walks their elements.
            val cutRelatedTypes = getCutRelatedTypes(input, usePrevTestScript)
            System.gc()
            scanAPICalls(cutRelatedTypes, input)
            System.gc()
        } else {
            // Unguided mode skips the model entirely; the well-known lists become the scanned
            // lists and every well-known exception is allowed.
            cutRelatedTypeReferences = listOf()
            cutRelatedMethodCalls = wellKnownAPIs
            cutRelatedFieldRef = listOf()
            cutRelatedConstructorCalls = wellKnownConstructors
            cutRelatedExceptions = wellKnownExceptions
            allowedExceptions = wellKnownExceptions.toSet()
        }
    }

    /**
     * Order matters: the exception step filters cutRelatedTypeReferences, so type references must
     * be scanned first.
     */
    private fun scanAPICalls(
        cutRelatedTypes: List<CtType<*>>,
        input: GenerationInput
    ) {
        scanAndLog("method call") {
            cutRelatedMethodCalls = scanMethodCalls(cutRelatedTypes)
            cutRelatedMethodCalls.size
        }

        scanAndLog("field reference") {
            cutRelatedFieldRef = scanFieldReferences(cutRelatedTypes)
            cutRelatedFieldRef.size
        }

        scanAndLog("constructor call") {
            cutRelatedConstructorCalls = scanConstructorCalls(cutRelatedTypes)
            cutRelatedConstructorCalls.size
        }

        scanAndLog("type reference") {
            cutRelatedTypeReferences = scanTypeReferences(cutRelatedTypes)
            cutRelatedTypeReferences.size
        }

        scanAndLog("exceptions") {
            val throwableType = GenericType.parse<Throwable>()
            cutRelatedExceptions = cutRelatedTypeReferences.filter { throwableType.isAssignableFrom(it, classLoader) }
            cutRelatedExceptions.size
        }

        // Loading an unknown class name here throws and aborts setup.
        val disallowedExceptions = input.metadata.assertThrowsExceptions
            .map { classLoader.loadClass(it) }.map { GenericType.parse(it) }.toSet()

        // Drops any exception that is a subtype of a disallowed one. For example, if
        // IllegalArgumentException is disallowed, it is removed while RuntimeException stays;
        // toSet then removes duplicates.
        allowedExceptions = (wellKnownExceptions + cutRelatedExceptions).filterNot {
            disallowedExceptions.any { disallowed ->
                disallowed.isAssignableFrom(it, classLoader)
            }
        }.toSet()
    }

    /**
     * findType uses single, so a missing or duplicated test class or class under test throws.
     */
    internal fun getCutRelatedTypes(
        input: GenerationInput,
        usePrevTestScript: Boolean
    ): List<CtType<*>> {
        val spoonModel = input.createSpoonModelForScanning(usePrevTestScript)
        val cutRelatedElements = buildList<CtType<*>> {
            add(findType(spoonModel, input.metadata.testClass))
            val cut = findType(spoonModel, input.metadata.classUnderTest)
            add(cut)

            // Walks the superclass chain until Object is reached or a superclass has no
            // declaration in the model.
            var parent = cut.superclass?.declaration
            while (parent != null && parent.qualifiedName != "java.lang.Object") {
                add(parent)
                parent = parent.superclass?.declaration
            }

            if (usePrevTestScript) {
                // The previous test is looked up in the test class's package: a.b.FooTest gives
                // a.b.PrevTest.
                add(findType(spoonModel, input.metadata.testClass.substringBeforeLast('.') + ".PrevTest"))
            }
        }
        return cutRelatedElements
    }

    /**
     * The action does the scan and returns the count that gets logged.
     */
    private inline fun scanAndLog(itemDescription: String, action: () -> Int) {
        logger.info("Scanning $itemDescription")
        val result = action()
        logger.info("$result $itemDescription(s) found.")
        System.gc()
    }

    /**
     * References that cannot be resolved to a class are silently skipped. Non-public classes are
     * dropped, and the rest are de-duplicated after parsing.
     */
    private fun scanTypeReferences(cutRelatedTypes: List<CtType<*>>) =
        cutRelatedTypes.flatMap { it.findElements<CtTypeReference<*>>() }.mapNotNull { runCatching { resolveJvmType(it) }.getOrNull() }
            .filter { Modifier.isPublic(it.modifiers) }
            .map { GenericType.parse(it) }.distinct().toList()

    /**
     * Calls whose target has no constructor declaration in the model are dropped by
     * filterIsInstance. Constructors declared by Mockito types are removed.
     */
    private fun scanConstructorCalls(cutRelatedTypes: List<CtType<*>>) =
        cutRelatedTypes.flatMap { it.findElements<CtConstructorCall<*>>() }.map { it.executable.executableDeclaration }
            .filterIsInstance<CtConstructor<*>>().filter { it.isPublic }.mapNotNull { toGenericConstructorOrNull(it) }
            .distinct().toList()
            .filterNot { it.declaringType.rawTypeName.startsWith("org.mockito.") }

    /**
     * Only reads of public fields declared in the model are kept, and Mockito fields are excluded
     * after de-duplication.
     */
    private fun scanFieldReferences(cutRelatedTypes: List<CtType<*>>) =
        cutRelatedTypes.flatMap { it.findElements<CtFieldRead<*>>() }.map { it.variable.fieldDeclaration }
            .filterIsInstance<CtField<*>>().filter { it.isPublic }.mapNotNull { toGenericFieldOrNull(it) }.distinct().toList()
            .filterNot { it.declaringType.rawTypeName.startsWith("org.mockito.") }

    /**
     * Invocations resolving to public methods declared in the model are kept; those that fail to
     * load return null and are dropped.
     */
    private fun scanMethodCalls(cutRelatedTypes: List<CtType<*>>) =
        cutRelatedTypes.flatMap { it.findElements<CtInvocation<*>>() }.map { it.executable.executableDeclaration }
            .filterIsInstance<CtMethod<*>>().filter { it.isPublic }.mapNotNull { toGenericMethodOrNull(it) }.toList().distinct()
            .filterNot { it.declaringType.rawTypeName.startsWith("org.mockito.") }

    private fun findType(model: CtModel, typeName: String) = model.allTypes.single { it.qualifiedName == typeName }

    /**
     * Returns every descendant element of type T, found through Spoon's TypeFilter.
     */
    private inline fun <reified T : CtElement> CtType<*>.findElements() = filterChildren(
        TypeFilter<T>(
            T::class.java
        )
    ).list<T>()
}
