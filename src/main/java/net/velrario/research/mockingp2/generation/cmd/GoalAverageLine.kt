package net.velrario.research.mockingp2.generation.cmd

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase

/**
 * Formats one goal's average as "name: value", e.g. "coverage: 0.75".
 */
class GoalAverageLine(
    private val goal: OptimizationGoal<TestCase>,
    private val avg: Double
) : () -> Any? {
    override fun invoke(): Any? {
        return "${goal.name}: $avg"
    }
}
