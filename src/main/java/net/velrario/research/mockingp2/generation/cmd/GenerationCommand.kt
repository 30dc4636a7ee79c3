/*
 * Runs a test-generation search from the command line. Clikt options describe an input directory,
 * a search strategy and limits. run sets up shared singletons from that input, builds one seed
 * TestCase from the input metadata and hands it to one of four genetic algorithms.
 * generationResultOrNull then evolves the population until some individual has executed as many
 * assertions as its metrics expect, or the generation limit is passed, and writes the found test
 * as YAML. When a step directory is given, child coroutines also write each generation's best
 * individual through writeStepResult.
 */
package net.velrario.research.mockingp2.generation.cmd

import arrow.core.toOption

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.switch
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path

import kotlin.time.Duration
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.measureTime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import mu.KotlinLogging

import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.GenerationInput
import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.ga.DominanceGA
import net.velrario.research.mockingp2.generation.ga.GeneticAlgorithm
import net.velrario.research.mockingp2.generation.ga.NSGAII
import net.velrario.research.mockingp2.generation.ga.UnguidedGA
import net.velrario.research.mockingp2.generation.ga.WeightedSumGA
import net.velrario.research.mockingp2.generation.ga.selection.BinaryTournamentSelection
import net.velrario.research.mockingp2.generation.goals.AssertionStatus
import net.velrario.research.mockingp2.generation.goals.ExerciseCoverage
import net.velrario.research.mockingp2.generation.goals.IsTestPass
import net.velrario.research.mockingp2.generation.goals.StubUsage
import net.velrario.research.mockingp2.generation.goals.meta.WeightedGoal
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.TestCaseMetrics
import net.velrario.research.mockingp2.generation.test.execution.executors.RemoteTestExecutor
import net.velrario.research.mockingp2.generation.test.variables.CapturedVariable
import net.velrario.research.mockingp2.generation.test.variables.RootMockObject
import net.velrario.research.mockingp2.generation.valuepool.APICallPool
import net.velrario.research.mockingp2.generation.valuepool.LiteralPool

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath
import okio.buffer

/**
 * Option values are delegated properties that can only be read after Clikt has parsed the
 * arguments, so they are read inside run and the methods it calls.
 */
class GenerationCommand : CliktCommand(name = "mock-gen") {
    private val logger = KotlinLogging.logger {  }

    /**
     * Lazy, so the file system is first resolved when the outputFile check or a directory-creating
     * conversion needs it.
     */
    internal val fs: FileSystem by lazy { FileSystem.SYSTEM }

    /**
     * Only an existing directory is accepted; parseDirectory turns it into the GenerationInput
     * that every setup call in run reads.
     */
    private val input: GenerationInput by option("--input").path(mustExist = true, canBeFile = false)
        .convert { GenerationInput.parseDirectory(it) }.required()
    /**
     * False unless the flag is given; the value goes to both LiteralPool and APICallPool setup.
     */
    private val usePrevTestScript by option("--use-previous-test").flag()

    /**
     * Parsing fails unless one of the four switches is given.
     */
    private val optimizationStrategy by option().switch(
        "--nsga2" to OptimizationStrategy.NSGA2,
        "--unguided" to OptimizationStrategy.Unguided,
        "--weighted-sum" to OptimizationStrategy.WeightSum,
        "--dominance" to OptimizationStrategy.Dominance,
    ).required()

    private val populationSize by option("--population-size").int().default(32)
    private val maxGenerations by option("--max-generations").int().default(16)

    // The output file must not be an existing directory.
    private val outputFile by option("--output").convert { it.toPath() }.required()
        .check { fs.metadataOrNull(it)?.isDirectory != true }
    // The step log directory is created while parsing, so writing a step log needs no check.
    private val iterationLogOutputDir by option("--step-output-dir").convert { it.toPath().also(fs::createDirectories) }

    /**
     * Optional; when it is absent, null is passed to GenerationConfig.setup.
     */
    private val randomSeed by option("--random-seed").long()

    /**
     * Split on single spaces, so two adjacent spaces yield an empty element.
     */
    private val executorVmOptions by option(envvar = "EXECUTOR_JVM_OPTIONS").convert { it.split(" ") }.default(emptyList())

    /**
     * The temporary directory defaults to /tmp/ when TEMP_DIR is unset; a given one is created.
     */
    private val tempDir by option(envvar = "TEMP_DIR").convert { it.toPath().also(fs::createDirectories) }.default("/tmp/".toPath())

    /**
     * runBlocking keeps the command from returning until the search and any launched step writers
     * have finished.
     */
    override fun run(): Unit = runBlocking(Dispatchers.Default) {
        logger.info("Setting up environment.")
        // GenerationConfig.random is read later by the tournament selection, and TestCase.setup
        // receives the executor, so these setup calls must run before the seed and the algorithm
        // are built.
        GenerationConfig.setup(randomSeed, input)
        LiteralPool.scanForLiterals(input, optimizationStrategy == OptimizationStrategy.Unguided, usePrevTestScript)
        APICallPool.setup(input, optimizationStrategy == OptimizationStrategy.Unguided, usePrevTestScript)
        RemoteTestExecutor.setup(executorVmOptions, input.inputDir.toOkioPath(), tempDir)
        TestCase.setup(input.resolveTestExecutionClassPath(), RemoteTestExecutor)

        logger.info("Parsing input")
        val testClass = input.metadata.testClass
        val testMethod = input.metadata.testMethod
        // Each metadata map entry becomes an object built from its value first and its key second.
        val rootMockObjects = input.metadata.rootMockObjects.entries.map { RootMockObject(it.value, it.key) }
        val capturedVariables = input.metadata.capturedVariables.entries.map { CapturedVariable(it.value, it.key) }
        val metrics = input.metadata.let { TestCaseMetrics(it.exerciseInstructionCount, it.assertionCount, it.assertEqualsCount) }
        val testCase = TestCase(testClass, testMethod, rootMockObjects, capturedVariables, metrics)
        System.gc()

        // NSGAII and DominanceGA share this goal list; the weighted-sum branch weights the same
        // three goals 1, 2 and 4.
        val goals = listOf(StubUsage, ExerciseCoverage, AssertionStatus)
        val crossOverProb = 0.75
        val mutationProb = 0.75
        logger.info("Starting generation")

        val algorithm = when(optimizationStrategy) {
            OptimizationStrategy.NSGA2 -> NSGAII(
                seed = testCase,
                populationSize = populationSize,
                optimizationGoals = goals,
                dominates = GeneticFitnessOrder,
                crossOverProb = crossOverProb,
                mutationProb = mutationProb
            )
            // The unguided search takes no optimization goals, only IsTestPass as its feasibility
            // condition.
            OptimizationStrategy.Unguided -> UnguidedGA(
                seed = testCase,
                populationSize = populationSize,
                feasibleCondition = IsTestPass,
                crossOverProb = crossOverProb,
                mutationProb = mutationProb
            )
            // Weighted-sum and dominance searches start from a population holding only the seed.
            OptimizationStrategy.WeightSum -> WeightedSumGA(
                initialPopulation = listOf(testCase),
                populationSize = populationSize,
                optimizationGoals = listOf(WeightedGoal(StubUsage, 1), WeightedGoal(ExerciseCoverage, 2), WeightedGoal(AssertionStatus, 4)),
                selectionStrategy = BinaryTournamentSelection(GenerationConfig.random),
                crossOverProb = crossOverProb,
                mutationProb = mutationProb
            )
            OptimizationStrategy.Dominance -> DominanceGA(
                initialPopulation = listOf(testCase),
                populationSize = populationSize,
                optimizationGoals = goals,
                dominates = GeneticFitnessOrder,
                crossOverProb = crossOverProb,
                mutationProb = mutationProb
            )
        }
        // Both a failed search and a search that hits the generation limit give null, which
        // becomes None here.
        val result = generationResultOrNull(algorithm).toOption()
        result.tap {
            // The output file is written only when a result exists, and an existing file is
            // replaced.
            fs.sink(outputFile).buffer().use { sink -> sink.writeUtf8(it.toYamlString()) }
            logger.info("Generation completed.")
        }.tapNone {
            logger.info("Generation failed.")
        }
    }

    private suspend fun generationResultOrNull(
        algorithm: GeneticAlgorithm<TestCase>,
    ): GenerationResult? = runCatching {
        coroutineScope<GenerationResult?> {
            // Captured by the step writers, which read them when they run; the time cost is counted
            // in nanoseconds.
            var timeCost = 0L
            var iter = 0
            while (true) {
                logger.info { "===== Generation #$iter =====" }
                // The goal names come from the first individual; an empty population makes first()
                // throw, and that ends the search as a failure.
                val goalSet = algorithm.population.first().goals.keys
                logger.info { "Average fitness:" }
                for (goal in goalSet) {
                    // getValue throws if any individual lacks a goal that the first one has.
                    val avg = algorithm.population.map { it.goals.getValue(goal) }.average()
                    logger.info { "${goal.name}: $avg" }
                }
                iterationLogOutputDir?.let { path ->
                    val output = algorithm.bestIndividual.clone()
                    launch { writeStepResult(path, iter, output, timeCost.nanoseconds) }
                }
                // A test counts as valid when the number of assertions it executed equals the
                // expected assertion count in its metrics.
                val validTest = algorithm.population.firstOrNull { it.runtimeData.executedAssertions.size == it.metrics.assertions }
                // The valid test is checked first, so one found on the final check is still
                // returned. With the default 16, evolve runs for iter 0 to 16, which is 17 times,
                // and the check at iter 17 gives null if no test is valid.
                if (validTest != null || iter > maxGenerations) {
                    return@coroutineScope if (validTest != null) {
                        validTest.pruneUnusedStubs()
                        // iter + 1 is the number of generations seen: a seed that is already valid
                        // at iter 0 reports 1. The time is truncated to whole seconds.
                        GenerationResult.create(validTest, iter + 1, timeCost.nanoseconds.inWholeSeconds)
                    } else null
                }
                // Only evolve is timed, so logging, checks and gc are not counted.
                timeCost += measureTime { algorithm.evolve() }.inWholeNanoseconds
                iter++
                System.gc()
            }
            // The loop only ends through the returns above.
            @Suppress("UNREACHABLE_CODE")
            null
        }
    }.onFailure {
        logger.error("Error occurred during generation")
        logger.error(it.stackTraceToString())
    }.getOrNull()

    /**
     * Writes `<iteration>.gen.yaml` and `<iteration>.pruned.yaml` into the step directory and
     * returns once both are written.
     */
    internal suspend fun writeStepResult(stepDir: Path, iteration: Int, currentBest: TestCase, timeCost: Duration) {
        // coroutineScope makes the function return only after the IO child has written both files.
        coroutineScope {
            // The clone keeps the full result's stubs intact before pruning.
            val stepResult = GenerationResult.create(
                currentBest.clone(),
                iteration,
                timeCost.inWholeSeconds
            )

            // apply prunes the caller's own object, not a copy; in the search loop that object is
            // already a clone.
            val currentBestPruned = currentBest.apply {
                pruneUnusedStubs()
            }
            val stepResultPruned = GenerationResult.create(
                currentBestPruned,
                iteration,
                timeCost.inWholeSeconds
            )

            // Write both the full and the pruned result on the IO dispatcher
            launch(Dispatchers.IO) {
                // The iteration number names the files, so a repeated iteration overwrites the
                // earlier pair.
                fs.sink(stepDir / "$iteration.gen.yaml").buffer().use {
                    it.writeUtf8(stepResult.toYamlString())
                }
                fs.sink(stepDir / "$iteration.pruned.yaml").buffer().use {
                    it.writeUtf8(stepResultPruned.toYamlString())
                }
            }
        }
    }
}
