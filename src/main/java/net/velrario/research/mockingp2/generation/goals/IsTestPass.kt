/*
 * Scores a test case 1.0 when its executed assertion count equals its assertion total and 0.0
 * otherwise, giving a pass/fail signal.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

object IsTestPass : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        return if (chromosome.runtimeData.executedAssertions.size == chromosome.metrics.assertions)
            1.0
        else
            0.0
    }
}
