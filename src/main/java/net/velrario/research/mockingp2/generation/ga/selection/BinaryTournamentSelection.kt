/*
 * Picks two individuals uniformly at random, possibly the same one twice, and returns the one with
 * the higher raw fitness.
 */
package net.velrario.research.mockingp2.generation.ga.selection

import kotlin.random.Random
import net.velrario.research.mockingp2.generation.ga.Chromosome
import net.velrario.research.mockingp2.generation.ga.SelectionStrategy

class BinaryTournamentSelection<C: Chromosome<C>>(private val random: Random) : SelectionStrategy<C> {
    override fun select(populationWithRawFitness: Map<C, Double>): C {
        val individual1 = populationWithRawFitness.keys.random(random)
        val individual2 = populationWithRawFitness.keys.random(random)

        // The comparison is strict, so on equal fitness the second pick wins.
        return if (populationWithRawFitness.getValue(individual1) > populationWithRawFitness.getValue(individual2))
            individual1
        else
            individual2
    }
}
