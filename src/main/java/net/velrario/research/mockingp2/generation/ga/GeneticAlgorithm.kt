/*
 * Exposes a population and its best member, and evolve suspends while it advances them.
 */
package net.velrario.research.mockingp2.generation.ga

interface GeneticAlgorithm<C : Chromosome<C>> {

    val population: List<C>
    val bestIndividual: C

    suspend fun evolve()
}
