/*
 * Contract for a candidate solution that keeps a score for each goal, clones itself, and changes
 * in place by crossover or mutation.
 */
package net.velrario.research.mockingp2.generation.ga

interface Chromosome<C : Chromosome<C>> {

    val goals: Map<OptimizationGoal<C>, Double>

    fun updateGoal(optimizationGoal: OptimizationGoal<C>)

    fun clone(withFitness: Boolean = false): C

    fun crossover(other: C)

    fun mutate(): Boolean
}
