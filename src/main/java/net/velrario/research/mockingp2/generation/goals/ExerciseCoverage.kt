/*
 * Scores a test case by returning the exercise coverage value stored in its runtime data,
 * unchanged.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

object ExerciseCoverage : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        return chromosome.runtimeData.exerciseCoverage
    }
}
