package net.velrario.research.mockingp2.generation.test.stubbing.reactions

import arrow.core.Option
import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.test.Identifiable
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable

/**
 * Represents a generic way of modifying the behavior of a mock object.
 */
@Serializable
sealed class MockReaction : Identifiable {
    /**
     * A {@link Variable} that is used in this reaction.
     */
    abstract val variable: Variable

    /**
     * Indicates if this reaction has been used.
     */
    abstract var isUsed: Boolean
        /**
         * Only subclasses mark a reaction as used; outside code can only clear the flag through
         * reset.
         */
        protected set

    /**
     * Resets any usage states of this reaction.
     */
    fun reset() {
        isUsed = false
    }

    /**
     * Sets up a stubber with this reaction.
     *
     * @param stubber the Mockito stubber to apply on.
     * @param environment the current execution environment.
     * @return the new/updated stubber.
     */
    abstract fun setup(stubber: Option<Any>, environment: ExecutionEnvironment): Option<Any>

    /**
     * Generates the source code of this reaction.
     *
     * @param variableNames the mapping of variables in scope and their names in generated test cases.
     * @return the generated code
     */
    abstract fun generateCode(variableNames: Map<Variable, String>): String

    /**
     * Every variable this reaction refers to must be a key of the map, translated into the copy's
     * own variables.
     */
    abstract fun clone(variableMap: Map<Variable, Variable>): MockReaction

    abstract fun mutate(residingTestCase: TestCase)
}
