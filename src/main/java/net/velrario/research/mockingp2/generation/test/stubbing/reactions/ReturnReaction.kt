/*
 * Stubs a mocked method so it answers with the runtime value of a chosen test variable, and
 * renders the matching doReturn source text. setup looks the variable up in the execution
 * environment, then either chains an answer onto an existing stubber or starts a static one. clone
 * and mutate swap the variable, and equality depends on the variable alone.
 */
package net.velrario.research.mockingp2.generation.test.stubbing.reactions

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable

/**
 * Represents a way to reconstruct the returned value of a mocked method.
 *
 * @property variable the source value to use as the "return" value
 * @property isUsed indicator of whether this reaction has been consumed. Prevents reusing reactions
 * @property uniqueId an identifying integer to this reaction
 */
@Serializable
data class ReturnReaction(
    override var variable: Variable,
    @Transient
    override var isUsed: Boolean = false,
    override val uniqueId: Int = GenerationConfig.generateId()
) : MockReaction() {
    override fun setup(stubber: Option<Any>, environment: ExecutionEnvironment): Option<Any> {
        // Without a runtime value for the variable, the stubber is returned untouched and the
        // reaction stays unused.
        if (!environment.localVariables.contains(variable)) {
            return stubber
        }

        val actualValue = environment.localVariables.getValue(variable)
        // isUsed is set only when Mockito invokes this answer, not when it is set up; reset()
        // clears it again.
        val afterConsumption: (Any?) -> Any? = {
            isUsed = true
            actualValue
        }
        // Maps the incoming stubber: None stays None, and Some(s) becomes Some of an answer
        // chained onto s.
        var doAnswer = Some(stubber).flatMap {
            when (it) {
                is None -> {
                    it
                }
                is Some -> {
                    Some(environment.mockitoInvoker.doAnswer(it.value, afterConsumption))
                }
            }
        }
        // A missing stubber falls back to a static doAnswer, so past the early return the result
        // is always Some.
        doAnswer = Some(when (doAnswer) {
            is None -> {
                environment.mockitoInvoker.staticDoAnswer(afterConsumption)
            }
            is Some -> doAnswer.value
        })
        return doAnswer
    }

    override fun generateCode(variableNames: Map<Variable, String>): String =
        "doReturn(${variableNames.getValue(variable)})"

    /**
     * The copy gets a fresh uniqueId and isUsed false; getValue throws if the variable has no
     * mapping.
     */
    override fun clone(variableMap: Map<Variable, Variable>): MockReaction =
        ReturnReaction(variableMap.getValue(variable))

    override fun mutate(residingTestCase: TestCase) {
        variable = residingTestCase.populateValue(variable.type)
    }

    /**
     * Only variable is compared, so copies that differ in uniqueId or isUsed are equal and hash
     * alike.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as ReturnReaction

        if (variable != other.variable) return false

        return true
    }

    override fun hashCode(): Int = variable.hashCode()
}
