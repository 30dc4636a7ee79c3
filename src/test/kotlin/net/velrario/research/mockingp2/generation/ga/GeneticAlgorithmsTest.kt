package net.velrario.research.mockingp2.generation.ga

import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.cmd.GeneticFitnessOrder
import net.velrario.research.mockingp2.generation.ga.selection.BinaryTournamentSelection
import net.velrario.research.mockingp2.generation.goals.AssertionStatus
import net.velrario.research.mockingp2.generation.goals.ExerciseCoverage
import net.velrario.research.mockingp2.generation.goals.IsTestPass
import net.velrario.research.mockingp2.generation.goals.StubUsage
import net.velrario.research.mockingp2.generation.goals.meta.WeightedGoal
import net.velrario.research.mockingp2.generation.test.SampleSearch
import net.velrario.research.mockingp2.generation.test.TestCase
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource

/** Each strategy as mock-gen builds it, run on the sample until a test with every assertion run. */
class GeneticAlgorithmsTest {
    private val size = 6
    private val goals = listOf(StubUsage, ExerciseCoverage, AssertionStatus)

    /**
     * Every other strategy name, here "dominance", builds a DominanceGA.
     */
    private fun algorithm(strategy: String, seed: TestCase): GeneticAlgorithm<TestCase> = when (strategy) {
        "nsga2" -> NSGAII(seed, size, goals, GeneticFitnessOrder, 0.75, 0.75)
        "unguided" -> UnguidedGA(seed, size, IsTestPass, 0.75, 0.75)
        "weighted-sum" -> WeightedSumGA(
            listOf(seed), size,
            listOf(WeightedGoal(StubUsage, 1), WeightedGoal(ExerciseCoverage, 2), WeightedGoal(AssertionStatus, 4)),
            BinaryTournamentSelection(GenerationConfig.random), 0.75, 0.75,
        )
        else -> DominanceGA(listOf(seed), size, goals, GeneticFitnessOrder, 0.75, 0.75)
    }

    /** Runs a fresh search for at most 75 generations; null when it found no valid individual. */
    private suspend fun search(strategy: String): TestCase? {
        val ga = algorithm(strategy, SampleSearch.seed())
        // Checks run before each evolve, so the population from the last evolve is never examined.
        for (generation in 0..75) {
            // Valid means the count of executed assertions equals the test's assertion count.
            ga.population.firstOrNull { it.runtimeData.executedAssertions.size == it.metrics.assertions }?.let { return it }
            ga.evolve()
            // The weighted-sum and dominance searches start from the seed alone, so their first
            // generation lacks the elites that a full population gives.
            if (generation > 0) assertEquals(size, ga.population.size)
        }
        return null
    }

    @ParameterizedTest
    @ValueSource(strings = ["nsga2", "unguided", "weighted-sum", "dominance"])
    fun `keeps its population size and ends at a valid individual`(strategy: String) = runBlocking {
        // Seeded once before all attempts, so retries draw fresh numbers while the whole test
        // stays repeatable.
        GenerationConfig.random = Random(7)
        // Only one price passes, and a search that has grown large statements seldom hits it, so a
        // search that finds nothing is started afresh, up to four times.
        val valid = (1..4).firstNotNullOfOrNull { search(strategy) }
        assertNotNull(valid, "no valid individual for $strategy")
        // The sample has one assertion, number 1.
        assertEquals(setOf(1), valid!!.runtimeData.executedAssertions)
    }
}
