package net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * Matches one argument of a stubbed method call.
 */
@Serializable
sealed class ArgumentMatcher {
    abstract val type: GenericType

    /**
     * The variables that the matcher reads.
     */
    abstract val parameters: List<Variable>

    /**
     * variableMap gives, for each variable of the source test case, its counterpart in the copy.
     */
    abstract fun clone(variableMap: Map<Variable, Variable>): ArgumentMatcher

    abstract fun generateCode(variableNames: Map<Variable, String>): String

    /**
     * Reports the matcher to Mockito's argument matcher storage, just before the stubbed call.
     */
    abstract fun reportMatcher(environment: ExecutionEnvironment)
}
