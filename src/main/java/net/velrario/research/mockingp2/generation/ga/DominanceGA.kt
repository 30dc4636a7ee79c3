/*
 * Runs a genetic algorithm whose population has its goal values computed once at construction,
 * after which each evolve call replaces the whole population with a new generation. Elites are
 * taken from a working copy, one at a time, as members that no remaining member dominates. The
 * other slots are filled with pairs of offspring bred from binary tournaments that use the same
 * dominance test. Goal values are updated in parallel coroutines, and the shared population list
 * is synchronized.
 */
package net.velrario.research.mockingp2.generation.ga

import java.util.Collections
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import net.velrario.research.mockingp2.generation.GenerationConfig

/**
 * GA that picks parents and elites by dominance between chromosomes
 */
internal class DominanceGA<C : Chromosome<C>>(
        initialPopulation: List<C>, populationSize: Int,
        internal val optimizationGoals: List<OptimizationGoal<C>>,
        private val dominates: (C, C) -> Boolean = { x, y ->
            optimizationGoals.all { x.goals.getValue(it) > y.goals.getValue(it) }
        },
        crossOverProb: Double, mutationProb: Double
) : AbstractGA<C>(populationSize, crossOverProb, mutationProb) {
    init {
        // Offspring are produced in pairs, so the slots left after the even-sized elite split
        // evenly into pairs.
        require(populationSize % 2 == 0) { "The population size should be dividable by 2." }
    }

    override val population: MutableList<C> = Collections.synchronizedList(mutableListOf())

    init {
        population.addAll(initialPopulation)
        runBlocking { evaluatePopulation(population) }
    }

    override suspend fun evolve() {
        populateNextGeneration()
    }

    private suspend fun populateNextGeneration() = coroutineScope {
        // For example, a size of 100 gives ceil(1.0) = 1, rounded up to 2; a size of 250 gives
        // ceil(2.5) = 3, rounded up to 4.
        val elite = ceil(populationSize * 0.01).toInt()
        val elitismSize = min(elite + elite % 2, population.size)

        val tempPop = population.toMutableList()
        val topIndividuals = (0 until elitismSize)
                .map {
                    // This picks the first member that nothing left in the copy dominates;
                    // removing it lets the next pass find another non-dominated member.
                    val top = tempPop.first { p -> tempPop.none { t -> dominates(t, p) } }
                    tempPop.remove(top)
                    top.clone(true)
                }

        // For example, a size of 100 with 2 elites gives 49 pairs, which is 98 offspring, for 100
        // members in total.
        val offSprings = (0 until (populationSize - elitismSize) / 2).flatMap {
            val parent1 = async { select(population) }
            val parent2 = async { select(population) }

            listOf(
                    async {
                        val offSpring1 = parent1.await().clone()
                        if (GenerationConfig.random.nextDouble() < crossOverProb)
                            offSpring1.crossover(parent2.await())
                        if (GenerationConfig.random.nextDouble() < mutationProb)
                            offSpring1.mutate()
                        return@async offSpring1
                    },
                    async {
                        val offSpring2 = parent2.await().clone()
                        if (GenerationConfig.random.nextDouble() < crossOverProb)
                            offSpring2.crossover(parent1.await())
                        if (GenerationConfig.random.nextDouble() < mutationProb)
                            offSpring2.mutate()
                        return@async offSpring2
                    }
            )
        }.awaitAll()
        // Offspring are scored before they replace the population, so the next selection compares
        // current goal values.
        evaluatePopulation(offSprings)
        population.clear()
        population.addAll(topIndividuals)
        population.addAll(offSprings)
    }

    private fun select(pop: List<C>): C {
        val p1 = pop.random(GenerationConfig.random)
        val p2 = pop.random(GenerationConfig.random)
        // If neither member dominates the other, p2 wins, and both draws may be the same member.
        return if (dominates(p1, p2)) p1 else p2
    }

    private suspend fun evaluatePopulation(target: Collection<C>) = coroutineScope {
        target.map { chromosome ->
            launch {
                // Each chromosome runs in its own coroutine, and its goals are updated in list
                // order.
                optimizationGoals.forEach { chromosome.updateGoal(it) }
            }
        }.joinAll()
    }

    // return the individual with the highest sum of goal values
    override val bestIndividual: C
        get() = population.maxBy { it.goals.values.sum() }
}
