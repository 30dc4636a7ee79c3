/*
 * Runs a probabilistic tournament: a shuffled sample of sampleSize individuals is ranked by
 * fitness, and the candidate at rank k gets weight p(1-p)^k. With p = 1.0, only the fittest has a
 * nonzero weight.
 */
package net.velrario.research.mockingp2.generation.ga.selection

import kotlin.math.pow
import kotlin.random.Random
import net.velrario.research.mockingp2.generation.ga.Chromosome
import net.velrario.research.mockingp2.generation.ga.SelectionStrategy
import net.velrario.research.mockingp2.utils.random

class TournamentSelection<C: Chromosome<C>>(
    private val sampleSize: Int,
    private val selectionProbability: Double = 1.0,
    private val random: Random
) : SelectionStrategy<C> {
    init {
        // A probability of zero would give every candidate weight zero.
        require(0.0 < selectionProbability && selectionProbability <= 1.0)
    }

    override fun select(populationWithRawFitness: Map<C, Double>): C {
        // Because take stops at the population size, an oversized sampleSize simply ranks
        // everyone.
        val candidates = populationWithRawFitness.keys.shuffled(random).take(sampleSize)

        // With p = 0.5 and three candidates, the weights are 0.5, 0.25 and 0.125. The stable sort
        // keeps shuffled order among equal fitnesses.
        val weights =
            candidates.sortedByDescending { populationWithRawFitness[it]!! }
                .mapIndexed { idx, c ->
                    c to selectionProbability * (1.0 - selectionProbability).pow(idx)
                }.toMap()

        return candidates.random(weights::getValue, random)
    }
}
