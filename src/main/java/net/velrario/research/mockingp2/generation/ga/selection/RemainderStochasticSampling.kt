/*
 * Builds a list of clones in which each individual appears as often as the integer part of its
 * fitness over the mean fitness. It adds an entry drawn with fractional parts as weights, then
 * returns one list entry uniformly.
 */
package net.velrario.research.mockingp2.generation.ga.selection

import kotlin.math.min
import kotlin.random.Random
import net.velrario.research.mockingp2.generation.ga.Chromosome
import net.velrario.research.mockingp2.generation.ga.SelectionStrategy
import net.velrario.research.mockingp2.utils.random

class RemainderStochasticSampling<C: Chromosome<C>>(private val random: Random): SelectionStrategy<C> {
    override fun select(populationWithRawFitness: Map<C, Double>): C {
        // A zero mean maps every individual to 1.0, giving each one copy.
        val averageFitness = populationWithRawFitness.values.average()

        val normalizedFitness = populationWithRawFitness.mapValues { (_, fitness) ->
            if (averageFitness == 0.0) 1.0 else fitness / averageFitness
        }

        // Take floor of normalized fitness
        val result = normalizedFitness.filterValues { it >= 1.0 }
            .mapValues { it.value.toInt() }
            .flatMap { (individual, copies) ->
                List(copies) { individual.clone() }
            }.toMutableList()

        // Guarantee that at least one individual is generated
        (0..min(0, populationWithRawFitness.size - result.size)).map {
            // Example: fitness 3 and 1 give a mean of 2 and normalized values 1.5 and 0.5, so only
            // the first gets a floor copy, and both weigh 0.5 in this draw.
            result.add(
                normalizedFitness.keys.shuffled(random)
                    .random({ normalizedFitness.getValue(it) % 1 }, random)
                    .clone()
            )
        }

        // Pick one of the sampled individuals uniformly
        return result.random(random)
    }
}
