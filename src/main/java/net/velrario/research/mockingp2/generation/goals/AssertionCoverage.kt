/*
 * Scores a test case by the fraction of its assertions that executed; for example, 3 of 4 executed
 * gives 0.75.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

object AssertionCoverage : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        return chromosome.runtimeData.executedAssertions.size.toDouble() / chromosome.metrics.assertions
    }
}
