/*
 * Runs one generated test case through an instrumenting class loader and reduces what happened to
 * a RuntimeData. The loader rewrites every class in the test class's own package so that its
 * non-private members become public. Callers first record runtime objects in localVariables
 * through the two register methods. runTest then runs the test class with that loader as the
 * thread's context loader, and reads the Mockito invocations on the recorded mocks to feed
 * MethodInvocationPool. Finally it combines the collectors' results with the stub reactions that
 * were used.
 */
package net.velrario.research.mockingp2.generation.test.execution

import java.lang.reflect.Method
import java.nio.file.Path
import java.util.concurrent.TimeoutException

import mu.KotlinLogging

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.classloaders.InstrumentingClassLoader
import net.velrario.research.mockingp2.generation.test.execution.datacollector.AssertionCoverageCollector
import net.velrario.research.mockingp2.generation.test.execution.datacollector.AssertionDistanceCollector
import net.velrario.research.mockingp2.generation.test.execution.datacollector.ExerciseCoverageCollector
import net.velrario.research.mockingp2.generation.test.statements.StubStatement
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericClassType
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.valuepool.MethodInvocationPool
import net.velrario.research.mockingp2.utils.parseIntoAsmClass
import net.velrario.research.mockingp2.utils.toByteCode
import org.objectweb.asm.Opcodes.ACC_PRIVATE
import org.objectweb.asm.Opcodes.ACC_PROTECTED
import org.objectweb.asm.Opcodes.ACC_PUBLIC
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.tree.FieldNode
import org.objectweb.asm.tree.MethodNode

class ExecutionEnvironment(val testCase: TestCase, classPath: List<Path>) {
    private val logger = KotlinLogging.logger { }

    val exerciseCoverage: ExerciseCoverageCollector = ExerciseCoverageCollector(testCase.testClassName, testCase)
    val assertionDistance: AssertionDistanceCollector = AssertionDistanceCollector(testCase.testClassName, testCase)
    val assertionCoverage: AssertionCoverageCollector = AssertionCoverageCollector(testCase.testClassName, testCase)

    /**
     * Everything before the last dot, or "" if there is none: "a.b.Foo" gives "a.b" and "Foo"
     * gives "". A class in "a.b.c" therefore does not match a test class in "a.b".
     */
    private val testClassPackageName = testCase.testClassName.substringBeforeLast('.', "")
    val classLoader: InstrumentingClassLoader =
        InstrumentingClassLoader(
            classPath
        ) { name, bytes ->
            var currentBytes = bytes

            // Classes in the test class's package are made public
            if (name.substringBeforeLast('.', "") == testClassPackageName) {
                // Only matching classes are parsed and re-serialized; all other bytes pass through
                // untouched.
                val classNode = currentBytes.parseIntoAsmClass()
                makePublic(classNode)
                currentBytes = classNode.toByteCode()
            }

            currentBytes
        }
    private val junitRunner = JUnitRunner()
    /**
     * Links test variables to the objects they hold at run time. collectInvokedMethods reads only
     * the mocks present here.
     */
    val localVariables: MutableMap<Variable, Any?> = mutableMapOf()
    val mockitoInvoker = MockitoInvoker(classLoader)

    fun registerRootMockObject(mockObject: Any, varName: String) {
        // single throws unless exactly one variable has this name. Registering the same name again
        // overwrites the earlier object.
        val mockVariable = testCase.rootMockObjects.single { it.variableName == varName }
        localVariables[mockVariable] = mockObject
    }

    fun registerCapturedVariable(value: Any?, varName: String) {
        val capturedVariable = testCase.capturedVariables.single { it.variableName == varName }
        localVariables[capturedVariable] = value
    }

    fun runTest(): RuntimeData {
        withClassLoader(classLoader) {
            // Loading through classLoader is what applies the access rewrite to the test class and
            // its package.
            val testClass = classLoader.loadClass(testCase.testClassName)

            val result = junitRunner.runTestCase(testClass, testCase.testMethodName)
            // A timeout is only logged; data is still collected from whatever ran before it.
            if (result is TimeoutException) {
                logger.warn { "Test timed out." }
            }
        }

        // Calculate used reactions
        val usedReactions = testCase.stubStatements
            .filterIsInstance<StubStatement>()
            .flatMap { it.reactions }
            .filter { it.isUsed }
            .map { it.uniqueId }
            .toSet()

        // Parse Mockito results
        // Setup method invocations
        collectInvokedMethods()

        // The exercise coverage is a ratio, for example 30 executed of 120 instructions gives
        // 0.25. If the instruction count is 0, the floating-point division gives NaN or Infinity
        // instead of throwing.
        return RuntimeData(
            exerciseCoverage.executedExerciseInsns.toDouble() / testCase.metrics.exerciseInstructions,
            usedReactions,
            assertionCoverage.executedAssertions,
            assertionDistance.distances
        )
    }

    /**
     * The finally block restores the previous loader even when block throws, so the thread never
     * keeps the instrumenting loader.
     */
    private inline fun <T> withClassLoader(classLoader: ClassLoader, block: () -> T): T {
        val originalClassLoader = Thread.currentThread().contextClassLoader
        Thread.currentThread().contextClassLoader = classLoader

        try {
            return block()
        } finally {
            Thread.currentThread().contextClassLoader = originalClassLoader
        }
    }

    private fun collectInvokedMethods() {
        // check throws IllegalStateException for a mock whose type is not a GenericClassType,
        // which the cast below relies on.
        testCase.mockObjects
            .filter { localVariables.containsKey(it) }
            .onEach { check(it.type is GenericClassType) }
            .forEach { v ->
                val actualMock = localVariables.getValue(v)
                // Mockito is reached only reflectively, through the methods mockitoInvoker holds.
                // The !! throws if the stored value is null.
                val mockingDetails = mockitoInvoker.mockingDetailsMethod.invoke(null, actualMock!!)
                val invocations = mockitoInvoker.mockingDetailsGetInvocationsMethod.invoke(mockingDetails) as Collection<Any>

                val mockInvocations = invocations.map {
                    MockInvocationInfo(
                        mockitoInvoker.invocationGetMethodMethod.invoke(it) as Method,
                        mockitoInvoker.invocationGetArgumentsMethod.invoke(it) as Array<Any?>,
                    )
                }

                // Register all used methods
                for (inv in mockInvocations) {
                    val declType = v.type as GenericClassType
                    // Parses the invoked Method against the mock's declared type, then resolves
                    // its generics using that same type.
                    val invokedMethod = GenericMethod.parse(
                        declType,
                        inv.method
                    ).materializeUsingDeclaringType(
                        declType
                    )

                    // Skip non-meaningful methods
                    if (invokedMethod.name == "equals" || invokedMethod.name == "hashCode") {
                        // equals and hashCode are neither registered nor used for literals.
                        continue
                    }

                    MethodInvocationPool.registerMethod(invokedMethod)

                    // Add numeric and string arguments to pool
                    for (argument in inv.arguments) {
                        if (argument is Number) {
                            // Each number is added both ways: 5 adds 5L and 5.0, and 2.7 adds 2L
                            // (truncated) and 2.7.
                            MethodInvocationPool.addLiteral(argument.toLong())
                            MethodInvocationPool.addLiteral(argument.toDouble())
                        } else if (argument is String) {
                            MethodInvocationPool.addLiteral(argument)
                        }
                    }
                }
            }
    }

    private fun makePublic(classNode: ClassNode) {
        classNode.access = classNode.access or ACC_PUBLIC

        classNode.fields.forEach { makePublicIfNotPrivate(it) }
        classNode.methods.forEach { makePublicIfNotPrivate(it) }
    }

    private fun makePublicIfNotPrivate(fieldNode: FieldNode) {
        // Private members stay as they are, while package-private and protected ones become
        // public. Protected is cleared so both flags are never set together; for example, 0x0004
        // becomes 0x0001.
        if ((fieldNode.access and ACC_PRIVATE) == 0) {
            fieldNode.access = fieldNode.access and ACC_PROTECTED.inv() // Remove protected
            fieldNode.access = fieldNode.access or ACC_PUBLIC // Add public
        }
    }

    private fun makePublicIfNotPrivate(methodNode: MethodNode) {
        // Same rule as for fields, so non-private constructors also become public.
        if ((methodNode.access and ACC_PRIVATE) == 0) {
            methodNode.access = methodNode.access and ACC_PROTECTED.inv() // Remove protected
            methodNode.access = methodNode.access or ACC_PUBLIC // Add public
        }
    }
}
