/*
 * Ranks two test cases by comparing their goal scores in priority order: assertion status, then
 * exercise coverage, then stub usage; true means x ranks above y.
 */
package net.velrario.research.mockingp2.generation.cmd

import net.velrario.research.mockingp2.generation.goals.AssertionStatus
import net.velrario.research.mockingp2.generation.goals.ExerciseCoverage
import net.velrario.research.mockingp2.generation.goals.StubUsage
import net.velrario.research.mockingp2.generation.test.TestCase

object GeneticFitnessOrder : (TestCase, TestCase) -> Boolean {
    override fun invoke(x: TestCase, y: TestCase): Boolean {
        if (x.goals.getValue(AssertionStatus) != y.goals.getValue(AssertionStatus)) {
            return x.goals.getValue(AssertionStatus) > y.goals.getValue(AssertionStatus)
        }
        // Reached only on an assertion tie, so with scores (1,5,2) against (1,3,9) coverage
        // decides and gives true.
        if (x.goals.getValue(ExerciseCoverage) != y.goals.getValue(ExerciseCoverage)) {
            return x.goals.getValue(ExerciseCoverage) > y.goals.getValue(ExerciseCoverage)
        }
        // When all three scores tie this returns false both ways, so the order is strict.
        return x.goals.getValue(StubUsage) > y.goals.getValue(StubUsage)
    }
}
