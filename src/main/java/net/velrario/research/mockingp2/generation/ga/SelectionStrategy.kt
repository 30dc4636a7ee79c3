/*
 * Picks one chromosome from a map of each individual to its raw fitness.
 */
package net.velrario.research.mockingp2.generation.ga

interface SelectionStrategy<C: Chromosome<C>> {

    fun select(populationWithRawFitness: Map<C, Double>): C
}
