/*
 * Scores a test case by averaging closeness, meaning one minus the distance, over all of its
 * assertEquals calls.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

object AssertionDistances : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        if (chromosome.metrics.assertEquals == 0)
            return 0.0

        val distanceList = mutableListOf<Double>()
        distanceList.addAll(chromosome.runtimeData.distances.values)

        // Each assertEquals without a recorded distance is padded with 1.0, so it scores 0. For
        // example, 3 calls with one distance of 0.2 give (0.8+0+0)/3 ≈ 0.27.
        val remainingCount = chromosome.metrics.assertEquals - chromosome.runtimeData.distances.size
        repeat(remainingCount) {
            distanceList.add(1.0)
        }

        return distanceList.map { 1.0 - it }.average()
    }
}
