/*
 * Base for genetic algorithms that breeds two children from two parents by cloning them, then
 * applying crossover and mutation, each with its own probability.
 */
package net.velrario.research.mockingp2.generation.ga

import net.velrario.research.mockingp2.generation.GenerationConfig

abstract class AbstractGA<C : Chromosome<C>>(
    protected val populationSize: Int,
    protected val crossOverProb: Double,
    protected val mutationProb: Double
) : GeneticAlgorithm<C> {

    protected inline fun withProb(prob: Double, block: () -> Unit) {
        // nextDouble falls in [0, 1), so a prob of 0 never runs the block and a prob of 1 always
        // runs it.
        if (GenerationConfig.random.nextDouble() < prob) {
            block()
        }
    }

    protected fun produceOffSprings(p1: C, p2: C): Pair<C, C> {
        val o1 = p1.clone()
        val o2 = p2.clone()
        // Crossover reads the original parent and not the other child, so the two crossovers stay
        // independent of each other.
        withProb(crossOverProb) {
            o1.crossover(p2)
        }
        withProb(crossOverProb) {
            o2.crossover(p1)
        }
        withProb(mutationProb) {
            o1.mutate()
        }
        withProb(mutationProb) {
            o2.mutate()
        }
        return Pair(o1, o2)
    }
}
