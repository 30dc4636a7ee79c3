/*
 * Runs a genetic algorithm that ranks each chromosome by the plain sum of its goal values. The
 * constructor fills a synchronized population list and scores it against every optimization goal.
 * Each evolve call keeps a small even-sized elite, breeds the remaining slots in pairs with
 * concurrent selection, crossover and mutation, scores only the new offspring, and then replaces
 * the population.
 */
package net.velrario.research.mockingp2.generation.ga

import java.util.Collections

import kotlin.math.ceil

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import net.velrario.research.mockingp2.generation.GenerationConfig

class WeightedSumGA<C : Chromosome<C>>(
    initialPopulation: List<C>,
    populationSize: Int,
    private val optimizationGoals: List<OptimizationGoal<C>>,
    private val selectionStrategy: SelectionStrategy<C>,
    crossOverProb: Double,
    mutationProb: Double,
) : AbstractGA<C>(
    populationSize,
    crossOverProb,
    mutationProb
) {
    override val population: MutableList<C> = Collections.synchronizedList(mutableListOf<C>())

    init {
        // Offspring come two at a time and the elite count is even, so an even size is filled
        // exactly: 100 gives 2 elites plus 49 pairs, 98 offspring.
        require(populationSize % 2 == 0) { "The population size should be dividable by 2." }
        this.population.addAll(initialPopulation)
        // Blocks the constructing thread until every initial chromosome is scored, so the first
        // evolve and bestIndividual see goal values.
        runBlocking {
            evaluatePopulation(this@WeightedSumGA.population)
        }
    }

    /**
     * Evolve the [population] to the next generation.
     */
    override suspend fun evolve() {
        populateNextGeneration()
    }

    private suspend fun populateNextGeneration(): Boolean = coroutineScope {
        // sorting the current population to get better individuals
        val n = ceil(populationSize * 0.01).toInt()
        // Rounds the one-percent elite up to an even count: size 250 gives ceil(2.5) = 3, then 4.
        val elitismSize = n + (n % 2)
        val topIndividuals =
            population.sortedByDescending { it.goals.values.sum() }.take(elitismSize).map { it.clone(true) }

        // Selection draws from this snapshot of summed fitness, taken before any offspring exist.
        val fitnessSumsOfCurrent = population.associateWith { it.goals.values.sum() }
        // each step yields two offsprings, filling up the rest of the population
        val offSprings = (0 until (populationSize - elitismSize) / 2).flatMap {
            // crossover
            val parent1 = async {
                // Both parents are selected concurrently. Each child starts from a clone of one
                // parent and may be crossed with the other.
                selectionStrategy.select(fitnessSumsOfCurrent)
            }
            val parent2 = async {
                selectionStrategy.select(fitnessSumsOfCurrent)
            }
            listOf(
                async {
                    val offSpring = parent1.await().clone()
                    if (GenerationConfig.random.nextDouble() < crossOverProb) {
                        offSpring.crossover(parent2.await())
                    }
                    // mutation
                    if (GenerationConfig.random.nextDouble() < mutationProb) {
                        offSpring.mutate()
                    }
                    offSpring
                },
                async {
                    val offSpring = parent2.await().clone()
                    if (GenerationConfig.random.nextDouble() < crossOverProb) {
                        offSpring.crossover(parent1.await())
                    }
                    // mutation
                    if (GenerationConfig.random.nextDouble() < mutationProb) {
                        offSpring.mutate()
                    }
                    offSpring
                }
            )
        }.awaitAll()

        // Update goals.
        evaluatePopulation(offSprings)

        // replace the population with the elites and the offsprings
        population.clear()
        // Elites are not scored again here; only the offspring were passed to evaluatePopulation.
        population.addAll(topIndividuals)
        population.addAll(offSprings)
    }

    private suspend fun evaluatePopulation(target: Collection<C>) {
        coroutineScope {
            target.map {
                // Starts one coroutine per chromosome, which applies every goal in list order.
                // joinAll waits for all of them before returning.
                launch {
                    optimizationGoals.forEach { oGoal ->
                        it.updateGoal(oGoal)
                    }
                }
            }.joinAll()
        }
    }

    /**
     * maxBy throws NoSuchElementException if the population is empty.
     */
    override val bestIndividual: C
        get() = population.maxBy { it.goals.values.sum() }
}
