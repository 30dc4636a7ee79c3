/*
 * Evolves without fitness-based selection, breeding offspring concurrently from uniformly random
 * parent pairs. Each generation replaces the whole population, and every child is scored only
 * against the feasibility goal.
 */
package net.velrario.research.mockingp2.generation.ga

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

import net.velrario.research.mockingp2.generation.GenerationConfig

class UnguidedGA<C : Chromosome<C>>(
    seed: C,
    populationSize: Int,
    private val feasibleCondition: OptimizationGoal<C>,
    crossOverProb: Double,
    mutationProb: Double,
) : AbstractGA<C>(populationSize, crossOverProb, mutationProb) {

    /**
     * Fills every slot with seed and scores each entry against the feasibility goal.
     */
    private var currentPopulation = (0..<populationSize).map { seed }
        .onEach {
            it.updateGoal(feasibleCondition)
        }

    override val population: List<C> get() = currentPopulation
    override val bestIndividual: C get() = currentPopulation.first()

    override suspend fun evolve() {
        coroutineScope {
            // Each of the populationSize / 2 tasks yields two children, so a populationSize of 10
            // gives 5 tasks and 10 new members.
            val newPopulation = (0..<populationSize / 2).map {
                async {
                    // Parents are drawn with replacement, so p1 and p2 can be the same individual.
                    val p1 = currentPopulation.random(GenerationConfig.random)
                    val p2 = currentPopulation.random(GenerationConfig.random)
                    val (o1, o2) = produceOffSprings(p1, p2)
                    o1.updateGoal(feasibleCondition)
                    o2.updateGoal(feasibleCondition)
                    listOf(o1, o2)
                }
            }.awaitAll().flatten()

            currentPopulation = newPopulation
        }
    }
}
