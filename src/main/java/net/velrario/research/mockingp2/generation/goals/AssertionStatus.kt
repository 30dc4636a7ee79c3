/*
 * Scores a test case by averaging a per-assertion credit over assertion numbers 1 to its assertion
 * count.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

object AssertionStatus : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        val coveredAssertions = chromosome.runtimeData.executedAssertions
        val distances = chromosome.runtimeData.distances
        // An executed assertion earns 1, even if it also has a distance. One with only a distance
        // earns 1 minus that distance, and any other earns 0. For example, 3 assertions with #1
        // executed and #2 at 0.4 give (1+0.6+0)/3.
        return (1..chromosome.metrics.assertions).map {
            if (coveredAssertions.contains(it))
                return@map 1.0
            if (distances.contains(it))
                return@map 1.0 - distances.getValue(it)
            return@map 0.0
        }.average()
    }
}
