package net.velrario.research.mockingp2.generation.test.statements

import arrow.core.none
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.stubbing.CallMatcher
import net.velrario.research.mockingp2.generation.test.stubbing.reactions.MockReaction
import net.velrario.research.mockingp2.generation.test.stubbing.reactions.ReturnReaction
import net.velrario.research.mockingp2.generation.test.stubbing.reactions.ThrowReaction
import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

/**
 * Stubs a call on a mock object, matched by a call matcher, with a sequence of reactions.
 */
@Serializable
data class StubStatement(
    val callMatcher: CallMatcher,
    val reactions: MutableList<MockReaction>,
    override val uniqueId: Int = GenerationConfig.generateId()
) : Statement() {
    companion object {
        /**
         * Stubs the given method with either a thrown exception or a return value.
         */
        fun stubMethod(
            targetTestCase: TestCase,
            method: GenericMethod,
            mockObject: MockObject
        ) {
            // Choose an action to perform for stubbing
            val stubChoices = mutableListOf<(TestCase, MockObject, GenericMethod) -> Unit>(::stubException)
            // Void methods cannot be stubbed with a return value, so only the exception choice is
            // offered for them.
            if (!method.returnType.isVoidType()) {
                stubChoices.add(::stubReturnValue)
            }
            stubChoices.random(GenerationConfig.random).invoke(targetTestCase, mockObject, method)
        }

        /**
         * Creates a stub containing return reaction.
         */
        private fun stubReturnValue(targetTestCase: TestCase, mockObject: MockObject, method: GenericMethod) {
            val matcher = CallMatcher.populateCallMatcher(targetTestCase, mockObject, method)
            val reactions = mutableListOf<MockReaction>(
                ReturnReaction(targetTestCase.populateValue(method.returnType))
            )
            val stmt = StubStatement(matcher, reactions)
            targetTestCase.addStatement(stmt)
        }

        /**
         * Stubs an exception
         */
        private fun stubException(targetTestCase: TestCase, mockObject: MockObject, method: GenericMethod) {
            // Falls back to plain Exception when the pool knows no exception types.
            val exceptionType = APICallPool.searchExceptionTypes()
                .randomOrNull(GenerationConfig.random) ?: GenericType.parse<Exception>()
            // Uses the extra populateValue flags here, unlike addThrowException, which uses the
            // defaults.
            val exceptionVariable = targetTestCase.populateValue(exceptionType, true, false)
            val callMatcher = CallMatcher.populateCallMatcher(targetTestCase, mockObject, method)
            val reactions = mutableListOf<MockReaction>(
                ThrowReaction(exceptionVariable)
            )
            val stubStmt = StubStatement(callMatcher, reactions)
            targetTestCase.addStatement(stubStmt)
        }
    }

    override fun mutate(chromosome: TestCase) {
        // Potential actions for mutating the stub statement
        val actions = mutableListOf<() -> Unit>()

        // Available actions
        // 1. Add throw exception
        actions.add { addThrowException(chromosome) }
        // 2. Shuffle existing reactions
        actions.add { shuffleReactions() }
        // 3. Mutate an existing reaction
        actions.add { mutateExistingReactions(chromosome) }
        // 4. Drop a reaction (make sure having at least 1 reaction)
        if (reactions.size > 1) {
            actions.add { dropSingleReaction() }
        }
        // 5. Add return statement (if there is a return value in target method)
        if (!callMatcher.method.returnType.isVoidType()) {
            actions.add { addReturnValue(chromosome) }
        }
        // 6. Mutate call matcher
        if (callMatcher.isMutable()) {
            actions.add { callMatcher.mutate(chromosome) }
        }

        // Exactly one of the available actions runs per mutation; the first three are always
        // available.
        actions.random(GenerationConfig.random).invoke()
    }

    private fun addReturnValue(testCase: TestCase) {
        // Add new return value.
        val returnType = callMatcher.method.returnType
        val newReturnValue = testCase.populateValue(returnType)
        reactions.add(ReturnReaction(newReturnValue))
    }

    /**
     * Adds an exception to the current statement
     */
    private fun addThrowException(testCase: TestCase) {
        val exceptionType = APICallPool.searchExceptionTypes()
            .randomOrNull(GenerationConfig.random) ?: GenericType.parse<Exception>()
        val exception = testCase.populateValue(exceptionType)
        reactions.add(ThrowReaction(exception))
    }

    /**
     * Shuffles the existing reactions
     */
    private fun shuffleReactions() {
        reactions.shuffle(GenerationConfig.random)
    }

    /**
     * Drops a single reaction from reaction list. At least 1 reaction must be present in reaction list.
     */
    private fun dropSingleReaction() {
        val toRemove = reactions.random(GenerationConfig.random)
        // remove deletes the first equal element, which may be a different entry than the one
        // picked if reactions compare equal.
        reactions.remove(toRemove)
    }

    /**
     * Mutates the existing reactions
     */
    private fun mutateExistingReactions(testCase: TestCase) {
        // Uses the default random source rather than GenerationConfig.random, so this pick is not
        // reproducible from the generation seed.
        reactions.random().mutate(testCase)
    }

    override fun execute(environment: ExecutionEnvironment) {
        // TODO: improve (make configurable) when does a statement should be skipped
        // Check that all argument variables can be loaded
        val argumentVariables = callMatcher.argumentMatchers.flatMap { it.parameters }
        // Skips the whole statement when any argument-matcher variable is not yet defined in the
        // environment, so a partially built stub is never executed.
        if (argumentVariables.any { it !in environment.localVariables }) {
            return
        }

        // Set up the mock reactions
        val stubber = reactions.fold(none<Any>()) { acc, reaction ->
            reaction.setup(acc, environment)
        }

        // Execute the call matcher.
        // In case of any exception, we try to reset the mocking progress.
        stubber.tap {
            try {
                callMatcher.execute(environment, it)
            } catch (e: Throwable) {
                logger.warn { "${e.javaClass.name} occurred when executing call matcher, resetting mocking progress." }
                // A matcher that throws part-way can leave Mockito's shared mocking progress in an
                // unfinished stubbing state, which would break later statements, so it is reset
                // through reflection on the static mocking-progress accessor.
                environment.mockitoInvoker.run {
                    val mockingProgress = mockingProgressMethod.invoke(null)
                    mockingProgressResetMethod.invoke(mockingProgress)
                }
            }
        }
    }

    override fun isMutable(): Boolean = true

    override val parameters: List<Variable> get() {
        // Lists every variable the statement reads: the mock, all matcher arguments and each
        // reaction's variable.
        return listOf(callMatcher.mockObject) +
                callMatcher.argumentMatchers.flatMap { it.parameters } +
                reactions.map { it.variable }
    }

    override fun clone(variableMap: Map<Variable, Variable>): StubStatement {
        val matcher = callMatcher.clone(variableMap)
        val clonedReactions = reactions.map { it.clone(variableMap) }.toMutableList()
        // The clone gets a fresh uniqueId from the default argument, so it is never equal to the
        // original.
        return StubStatement(matcher, clonedReactions)
    }

    override fun generateCode(variableNames: Map<Variable, String>): String {
        val callMatcherCode = callMatcher.generateCode(variableNames)
        // Emits the reactions chained with "." before the matcher, so a stub reads as the reaction
        // chain followed by the matched call; reaction order in the list is the order the stubbed
        // call answers in.
        return "${reactions.joinToString(".") { it.generateCode(variableNames) }}$callMatcherCode;"
    }

    /**
     * Equality and hash use only uniqueId, so two stubs with identical matchers and reactions stay
     * distinct; the data-class fields are deliberately not compared.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StubStatement) return false
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int {
        return uniqueId
    }

    @Transient
    private val logger = KotlinLogging.logger {}
}
