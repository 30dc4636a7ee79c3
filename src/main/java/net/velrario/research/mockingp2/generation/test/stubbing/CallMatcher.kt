package net.velrario.research.mockingp2.generation.test.stubbing

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers.AnyArgumentMatcher
import net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers.ArgumentMatcher
import net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers.EqualsArgumentMatcher
import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericInvokable
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * Pairs one argument matcher with each parameter of a method on a mock, in the same order, so that
 * the call can be emitted as source text or replayed as a stubbing.
 */
@Serializable
data class CallMatcher(
    val mockObject: MockObject,
    val method: GenericMethod,
    val argumentMatchers: MutableList<ArgumentMatcher>,
) {

    init {
        // Keeps matcher positions aligned with parameter positions, which lets mutate use one
        // index to pick both a matcher and its parameter type.
        require(method.parameterTypes.size == argumentMatchers.size) { "Argument matchers should match method call" }
    }

    /**
     * Produces text such as ".when(mockName).method(arg1, arg2)" to follow stubber code built
     * elsewhere; getValue throws if the mock has no name in the map.
     */
    fun generateCode(variableNames: Map<Variable, String>): String =
        ".when(${variableNames.getValue(mockObject)}).${method.name}(${generateStubParamList(variableNames)})"

    private fun generateStubParamList(variableNames: Map<Variable, String>): String =
        argumentMatchers.joinToString(", ") { arg -> arg.generateCode(variableNames) }
    /**
     * A method with no parameters has no matchers, so its call matcher can never be mutated.
     */
    fun isMutable(): Boolean = argumentMatchers.isNotEmpty()
    fun mutate(residingTestCase: TestCase) {
        if (argumentMatchers.isNotEmpty()) {
            // For three matchers this draws 0, 1 or 2, and only that one matcher is replaced by a
            // new one for the same parameter type.
            val idx = GenerationConfig.random.nextInt(0, argumentMatchers.size)
            argumentMatchers[idx] =
                populateArgumentMatcher(residingTestCase, method.parameterTypes[idx])
        }
    }

    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    fun execute(environment: ExecutionEnvironment, stubber: Any) {
        // Fails with IllegalStateException if the mock's runtime value is null.
        val actualMock = checkNotNull(environment.localVariables.getValue(mockObject))
        val jvmMethod = method.getJvmMethod(environment.classLoader)
        val argMatchers = argumentMatchers.map { matcher ->
            matcher.reportMatcher(environment)
            when (matcher.type) {
                // Capture dummy values
                GenericType.booleanType -> false
                GenericType.byteType -> 0.toByte()
                GenericType.charType -> 0.toChar()
                GenericType.shortType -> 0.toShort()
                GenericType.intType -> 0
                GenericType.longType -> 0L
                GenericType.floatType -> 0F
                GenericType.doubleType -> 0.0
                else -> null
            }
        }
        // Gets the stubbing target only after every matcher has been reported, so the following
        // invoke records the call against those matchers.
        val callRecorderBase = environment.mockitoInvoker.whenOnStubber(stubber, actualMock)
        jvmMethod.invoke(callRecorderBase, *argMatchers.toTypedArray())
    }

    /**
     * Builds a copy tied to the mapped mock and mapped matchers while sharing the method; an
     * unmapped mock or a non-MockObject mapping throws.
     */
    fun clone(variableMap: Map<Variable, Variable>): CallMatcher {
        val copiedMock = variableMap.getValue(mockObject) as MockObject
        val matchers = argumentMatchers.map {
            it.clone(variableMap)
        }
        return CallMatcher(copiedMock, method, matchers.toMutableList())
    }

    companion object {
        fun populateCallMatcher(
            targetTestCase: TestCase,
            mockObject: MockObject,
            method: GenericMethod,
        ): CallMatcher {
            val argMatchers = populateArgMatchers(method, targetTestCase)
            return CallMatcher(mockObject, method, argMatchers)
        }

        private fun populateArgMatchers(
            method: GenericInvokable,
            testCase: TestCase,
        ): MutableList<ArgumentMatcher> = method.parameterTypes.map {
            populateArgumentMatcher(testCase, it)
        }.toMutableList()

        private fun populateArgumentMatcher(targetTestCase: TestCase, paramType: GenericType): ArgumentMatcher {
            // Each parameter has an even chance: a draw of 0.3 gives an any-matcher, and 0.7 gives
            // an equals-matcher on a value the test case supplies.
            return if (GenerationConfig.random.nextDouble() < 0.5) {
                AnyArgumentMatcher(paramType)
            } else {
                EqualsArgumentMatcher(targetTestCase.populateValue(paramType))
            }
        }
    }
}
