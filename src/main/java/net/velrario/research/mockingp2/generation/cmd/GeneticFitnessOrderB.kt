package net.velrario.research.mockingp2.generation.cmd

import net.velrario.research.mockingp2.generation.goals.AssertionStatus
import net.velrario.research.mockingp2.generation.goals.ExerciseCoverage
import net.velrario.research.mockingp2.generation.goals.StubUsage
import net.velrario.research.mockingp2.generation.test.TestCase

/**
 * Same priority order as the other ordering: assertion status, exercise coverage, then stub usage;
 * a missing goal throws.
 */
object GeneticFitnessOrderB : (TestCase, TestCase) -> Boolean {
    override fun invoke(x: TestCase, y: TestCase): Boolean {
        if (x.goals.getValue(AssertionStatus).toDouble() != y.goals.getValue(AssertionStatus).toDouble()) {
            return x.goals.getValue(AssertionStatus).toDouble() > y.goals.getValue(AssertionStatus).toDouble()
        }

        if (x.goals.getValue(ExerciseCoverage).toDouble() != y.goals.getValue(ExerciseCoverage).toDouble()) {
            return x.goals.getValue(ExerciseCoverage).toDouble() > y.goals.getValue(ExerciseCoverage).toDouble()
        }
        // Ties on all three goals give false, so neither case ranks above the other.
        return x.goals.getValue(StubUsage).toDouble() > y.goals.getValue(StubUsage).toDouble()
    }
}
