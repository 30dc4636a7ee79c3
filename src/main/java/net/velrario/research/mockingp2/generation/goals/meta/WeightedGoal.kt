/*
 * Wraps another optimization goal and multiplies its score by a fixed integer weight; for example,
 * a 0.5 score with weight 3 yields 1.5.
 */
package net.velrario.research.mockingp2.generation.goals.meta

import net.velrario.research.mockingp2.generation.ga.Chromosome
import net.velrario.research.mockingp2.generation.ga.OptimizationGoal

class WeightedGoal<C : Chromosome<C>>(
    private val optimizationGoal: OptimizationGoal<C>,
    private val weight: Int
) : OptimizationGoal<C> {

    override val name: String
        get() = "${optimizationGoal.name} * $weight"

    override fun evaluate(chromosome: C): Double {
        return optimizationGoal.evaluate(chromosome) * weight
    }

    /**
     * Two wrappers are equal only when both the wrapped goal and the weight match, consistent with
     * hashCode, so equal wrappers collapse in sets and maps.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is WeightedGoal<*>) return false
        if (optimizationGoal != other.optimizationGoal) return false
        if (weight != other.weight) return false
        return true
    }

    override fun hashCode(): Int {
        var result = optimizationGoal.hashCode()
        result = 31 * result + weight
        return result
    }
}
