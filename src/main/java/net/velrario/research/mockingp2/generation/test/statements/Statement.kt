package net.velrario.research.mockingp2.generation.test.statements

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.ga.Gene
import net.velrario.research.mockingp2.generation.test.Identifiable
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable

/**
 * Statement is the building "block" for test cases.
 * Statement is the smallest unit for a test case,
 * which represents a seemingly indivisible action with no branching possible.
 * Below statement, the complexity is all in the hand of the computer already.
 * Also a [Gene] for [TestCase].
 *
 * Useful statements for [net.velrario.research.mockingp2.generation.test.TestCase] on hand:
 * * [MethodCallStatement]
 * * [ConstructorStatement]
 * * [NullStatement]
 * * [LiteralStatement]
 * * [ArrayStatement]
 */
@Serializable
sealed class Statement: Gene<Statement, TestCase>, Identifiable {
    /**
     * Execute the statement, and store the result in environment for future use.
     * @throws [net.velrario.research.mockingp2.generation.test.execution.FailedExecution]
     *         This kind of exception should be considered test case
     * @throws [net.velrario.research.mockingp2.generation.test.execution.BadExecution]
     *         This kind of exception should be considered problem with the entire test case,
     *         where the test case should be discarded.
     */
    abstract fun execute(environment: ExecutionEnvironment)

    /**
     * Generate statement code to work with fitness measurment framework.
     * @return A string of exactly one **statement** (more or less) to be inserted at line
     */
    abstract fun generateCode(variableNames: Map<Variable, String>): String

    /**
     * Return a list of parameters that this statement uses. (Empty list if no)
     * Some statements should reference to another statement in chromosome.
     * (NOTE: This should only change during the creation of [TestCase], to indicate that one [Statement]
     * in the chromosome is parameters to this one.)
     */
    abstract val parameters: List<Variable>

    /**
     * Mutate this gene within the chromosome.
     */
    abstract override fun mutate(chromosome: TestCase)

    /**
     * Clone this statement with variables set to another variable according to the variableMap
     */
    abstract fun clone(variableMap: Map<Variable, Variable>): Statement
}
