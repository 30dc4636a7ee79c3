/*
 * Evolves a population of chromosomes against several goals at once. Each evolve call builds a
 * parent set from a small elite plus the winners of binary tournaments, and clones it. It breeds
 * the parents in pairs concurrently and scores the offspring on every goal. It then keeps the best
 * populationSize of parents and offspring. Best means rank by Pareto front first, then crowding
 * distance within the front that does not fit whole.
 */
package net.velrario.research.mockingp2.generation.ga

import arrow.core.zip
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.math.ceil

/**
 * By default one chromosome dominates another only if it scores strictly higher on every goal, so
 * higher goal values count as better.
 */
class NSGAII<C : Chromosome<C>>(seed: C,
                                populationSize: Int,
                                private val optimizationGoals: List<OptimizationGoal<C>>,
                                private val dominates: (C, C) -> Boolean =
                                    { x, y -> optimizationGoals.all { x.goals.getValue(it) > y.goals.getValue(it) } },
                                crossOverProb: Double = 0.75,
                                mutationProb: Double = 0.75) :
    AbstractGA<C>(populationSize, crossOverProb, mutationProb) {

    internal var currentPopulation: List<C>
    private val elitismSize: Int

    override val population: List<C> get() = currentPopulation

    override val bestIndividual: C get() = selectBest(population, 1).single()

    init {
        // Every slot holds the same seed object, so updateGoal runs once per slot on that one
        // instance.
        val population = List(populationSize) { seed }
        population.forEach { c ->
            optimizationGoals.forEach { c.updateGoal(it) }
        }
        currentPopulation = population
        val size = ceil(populationSize * 0.01).toInt()
        // The elite is 1% rounded up, then raised to an even count: 250 gives ceil(2.5)=3, then 4.
        elitismSize = size + size % 2 // round to multiple of 2
    }

    override suspend fun evolve() {
        coroutineScope {
            val elitism = selectBest(currentPopulation, elitismSize)
            // binary tournaments
            val tournaments = List((populationSize - elitismSize) / 2) {
                async { listOf(binaryTournament(currentPopulation), binaryTournament(currentPopulation)) }
            }

            val selected = elitism + tournaments.awaitAll().flatten()
            val parents = selected.map { async { it.clone(withFitness = true) } }.awaitAll()
            // reproduction
            val offSprings = parents
                .shuffled()
                .windowed(2, 2, false)
                .map {
                    async {
                        val (o1, o2) = produceOffSprings(it[0], it[1])
                        optimizationGoals.forEach {
                            o1.updateGoal(it)
                            o2.updateGoal(it)
                        }
                        listOf(o1, o2)
                    }
                }
                .awaitAll()
                .flatten()
            // Parents compete with their offspring, so a strong parent can survive into the next
            // generation.
            currentPopulation = selectBest(parents + offSprings, populationSize)
        }
    }

    private fun selectBest(pop: List<C>, count: Int): List<C> {
        val list = mutableListOf<C>()
        // pop must not be empty, since next() is called unchecked.
        val fronts = computeFronts(pop).iterator()
        var currentFront: List<C>? = fronts.next()
        // Whole fronts are taken while they fit strictly under count, and the front that would
        // reach count is cut by crowding distance. With count 5 and fronts of 3 and 4, all 3 go
        // in, then the 2 widest-spread of the 4.
        while (currentFront != null && list.size + currentFront.size < count) {
            list.addAll(currentFront)
            currentFront = if (fronts.hasNext()) fronts.next() else null
        }
        if (currentFront != null) {
            val crowdingDistances = computeCrowdingDistances(currentFront)
            list.addAll(currentFront.sortedByDescending { crowdingDistances.getValue(it) }.take(count - list.size))
        }
        return list
    }

    // apply binary tournament to obtain parents
    internal fun binaryTournament(population: List<C>): C {
        val i1 = population.random()
        val i2 = population.random()
        // A tie, or neither dominating, goes to the second pick, and both picks may be the same
        // member.
        return if (dominates(i1, i2)) i1 else i2
    }

    private fun computeFronts(population: List<C>): List<List<C>> {
        val fronts = mutableListOf<List<C>>()
        val pop = population.toMutableList()
        while (pop.isNotEmpty()) {
            // Each pass keeps members no remaining member dominates. removeAll drops by equality,
            // so repeated instances leave together.
            val front = pop.filter { i1 -> pop.none { dominates(it, i1) } }
            fronts.add(front)
            pop.removeAll(front)
        }
        return fronts
    }

    private fun computeCrowdingDistances(population: List<C>): Map<C, Double> {
        val maps: List<Map<C, Double>> = optimizationGoals.map { goal ->
            val sorted = population.sortedBy { it.goals[goal] }
            val maxDist = sorted.last().goals.getValue(goal) - sorted.first().goals.getValue(goal)
            val distances = mutableMapOf<C, Double>()
            // Boundary members get the largest distance so they are picked first, and a front
            // under three members has only boundaries.
            distances[sorted.first()] = Double.MAX_VALUE
            distances[sorted.last()] = Double.MAX_VALUE
            sorted.windowed(3).forEach { list ->
                val p = list[0]
                val c = list[1]
                val n = list[2]
                // Normalised gap between neighbours on this goal. Values 2, 5, 9 with a range of
                // 10 give the middle one 0.7; a goal on which all are equal adds nothing.
                distances[c] = if (maxDist == 0.0) 0.0 else (n.goals.getValue(goal) - p.goals.getValue(goal)) / maxDist
            }
            distances
        }
        // Per-goal distances are summed over keys present in every map, which is all members. Two
        // boundary values overflow to infinity, which still sorts first.
        return maps.reduce { acc, m2 -> acc.zip(m2).mapValues { (_, v) -> v.first + v.second } }
    }

}
