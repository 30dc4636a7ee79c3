package net.velrario.research.mockingp2.generation.cmd

import net.velrario.research.mockingp2.generation.goals.AssertionStatus
import net.velrario.research.mockingp2.generation.goals.ExerciseCoverage
import net.velrario.research.mockingp2.generation.goals.StubUsage
import net.velrario.research.mockingp2.generation.test.TestCase

/**
 * Lexicographic "better than": assertion status decides first, then exercise coverage, then stub
 * usage. getValue throws if a goal is missing from either map.
 */
object GeneticFitnessOrderA : (TestCase, TestCase) -> Boolean {
    override fun invoke(x: TestCase, y: TestCase): Boolean {
        if (x.goals.getValue(AssertionStatus).toDouble() != y.goals.getValue(AssertionStatus).toDouble()) {
            return x.goals.getValue(AssertionStatus).toDouble() > y.goals.getValue(AssertionStatus).toDouble()
        }
        if (x.goals.getValue(ExerciseCoverage).toDouble() != y.goals.getValue(ExerciseCoverage).toDouble()) {
            return x.goals.getValue(ExerciseCoverage).toDouble() > y.goals.getValue(ExerciseCoverage).toDouble()
        }
        // Strict comparison, so equal test cases return false in both directions.
        return x.goals.getValue(StubUsage).toDouble() > y.goals.getValue(StubUsage).toDouble()
    }
}
