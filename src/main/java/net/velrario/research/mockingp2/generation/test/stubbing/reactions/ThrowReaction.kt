/*
 * Defines a serializable mock reaction that makes a stubbed call throw an exception held in a test
 * variable. During execution, setup looks that variable up in the environment and registers an
 * answer that marks the reaction used and throws. The other methods replace the exception value,
 * print Java source, or copy the reaction under a variable remapping.
 */
package net.velrario.research.mockingp2.generation.test.stubbing.reactions

import arrow.core.Option
import arrow.core.getOrElse
import arrow.core.some
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

/**
 * Mock reaction that throws the specified exception instance.
 */
@Serializable
data class ThrowReaction(
    override var variable: Variable,
    @Transient
    override var isUsed: Boolean = false,
    override val uniqueId: Int = GenerationConfig.generateId()
) : MockReaction() {
    override fun setup(stubber: Option<Any>, environment: ExecutionEnvironment): Option<Any> {
        // If the variable is unbound or bound to null, the incoming stubber is returned unchanged
        // and nothing is registered.
        if (variable !in environment.localVariables) {
            return stubber
        }

        val actualException = environment.localVariables.getValue(variable) ?: return stubber

        // Runs only when the mocked call is invoked, so isUsed turns true at call time, not during
        // setup.
        val reaction: (Any?) -> Unit = {
            isUsed = true
            throw (actualException as Throwable)
        }

        // Chain onto an existing stubber if present, otherwise start a static doAnswer
        return stubber.map {
            environment.mockitoInvoker.doAnswer(it, reaction)
        }.getOrElse {
            environment.mockitoInvoker.staticDoAnswer(reaction)
        }.some()
    }

    override fun mutate(residingTestCase: TestCase) {
        // Falls back to plain Exception when the pool offers no exception types.
        val exceptionType =
            APICallPool.searchExceptionTypes().randomOrNull(GenerationConfig.random) ?: GenericType.parse(Exception::class.java)
        variable = residingTestCase.populateValue(exceptionType)
    }

    override fun generateCode(variableNames: Map<Variable, String>): String =
        "doAnswer(_i -> { throw ${variableNames.getValue(variable)}; })"

    /**
     * The copy gets default isUsed false and a fresh uniqueId; getValue throws if the variable has
     * no mapping.
     */
    override fun clone(variableMap: Map<Variable, Variable>): MockReaction =
        ThrowReaction(variableMap.getValue(variable))
}
