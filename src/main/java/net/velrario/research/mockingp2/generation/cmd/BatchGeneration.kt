/*
 * Runs a batch of generation jobs read from a CSV task list. Each entry gets its own external
 * "mock-gen" process, and at most batchSize of them run at once. run() creates the output root and
 * launches one coroutine per entry; each coroutine takes a permit from a shared semaphore before
 * calling runGeneration. runGeneration skips entries whose log file already exists, otherwise
 * starts the process through startMainProcess and waits for it to exit. A shared atomic counter
 * numbers the finished entries in the progress logs.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.flag
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.options.switch
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.long
import com.github.ajalt.clikt.parameters.types.path

import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.createFile
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

import mu.KotlinLogging

import net.velrario.research.mockingp2.generation.batch.BatchGenerationTaskEntry
import net.velrario.research.mockingp2.utils.sys.CommandLauncher

class BatchGeneration : CliktCommand(name = "batch-generation") {
    private val logger = KotlinLogging.logger {}

    /**
     * Normalized to an absolute path so the benchmark paths handed to child processes do not
     * depend on their working directory.
     */
    private val benchmarkDir by
        option("--benchmark-dir").path(mustExist = true, canBeFile = false, canBeDir = true).convert { it.toAbsolutePath().normalize() }.required()

    /**
     * The CSV is parsed once, when the option is converted, and the resulting list is reused for
     * both scheduling and the progress total.
     */
    private val tasks by
        option("--tasks-csv").path(mustExist = true, canBeFile = true, canBeDir = false).convert { path ->
            BatchGenerationTaskEntry.parseCsv(path)
        }.required()

    private val outputRoot by
        option("--output-root").path(canBeFile = false).convert { it.toAbsolutePath().normalize() }.required()

    private val batchSize by option("--batch-size").int().default(4)
    private val optimizationStrategy by option().switch(
        "--nsga2" to OptimizationStrategy.NSGA2,
        "--unguided" to OptimizationStrategy.Unguided,
        "--weighted-sum" to OptimizationStrategy.WeightSum,
        "--dominance" to OptimizationStrategy.Dominance
    ).required()
    private val usePrevTestScript by option("--use-previous-test").flag()

    private val workerForEachTask by option("--worker-for-each-task").int().default(8)

    /**
     * The default is read once, so every child process in the batch receives the same seed.
     */
    private val randomSeed by option("--random-seed").long().default(System.currentTimeMillis())

    private val maxPoolSize by option("--population-size").int().default(256)
    private val iterations by option("--max-generations").int().default(1024)

    /**
     * Incremented for both successful and failed exits but not for skipped entries, so the
     * progress number can end below tasks.size.
     */
    private val counter = AtomicInteger(0)

    override fun run() {
        // runBlocking returns only after every launched child coroutine has completed.
        runBlocking {
            Files.createDirectories(outputRoot)
            // With batchSize 4 and ten entries, four processes run while the other six coroutines
            // wait for a permit.
            val semaphore = Semaphore(batchSize)
            for (entry in tasks) {
                launch {
                    semaphore.withPermit {
                        runGeneration(entry)
                    }
                }
            }
        }
    }

    private suspend fun runGeneration(taskEntry: BatchGenerationTaskEntry) {
        // waitFor blocks its thread, so the wait runs on the IO dispatcher rather than the
        // runBlocking thread.
        withContext(Dispatchers.IO) {
            val logOutput = taskEntry.findLogOutput(outputRoot)
            // The log file is created when a process is launched, so any earlier launch for this
            // entry causes a skip, whether or not that process finished.
            if (logOutput.exists()) {
                logger.info { "Skipping $taskEntry as output already exists." }
                return@withContext
            }
            logger.info("Starting processes for $taskEntry")
            val exitCode = startMainProcess(taskEntry).waitFor()
            if (exitCode == 0) {
                logger.info { "[${counter.incrementAndGet()}/${tasks.size}] Generation processes finished for $taskEntry" }
            } else {
                logger.error { "[${counter.incrementAndGet()}/${tasks.size}] Generation processes error for $taskEntry" }
            }
        }
    }

    private fun startMainProcess(taskEntry: BatchGenerationTaskEntry): Process {
        val arguments = mapOf(
            "--input" to taskEntry.findBenchmarkDir(benchmarkDir).absolutePathString(),
            "--population-size" to maxPoolSize.toString(),
            "--max-generations" to iterations.toString(),

            "--output" to taskEntry.findOutputYaml(outputRoot).absolutePathString(),
            "--step-output-dir" to taskEntry.findStepOutputDir(outputRoot).absolutePathString(),

            "--random-seed" to randomSeed.toString(),
        )
        val flags = buildList {
            // Maps the chosen strategy back to the same flag spelling accepted by this command.
            add(
                when (optimizationStrategy) {
                    OptimizationStrategy.NSGA2 -> "--nsga2"
                    OptimizationStrategy.Unguided -> "--unguided"
                    OptimizationStrategy.WeightSum -> "--weighted-sum"
                    OptimizationStrategy.Dominance -> "--dominance"
                }
            )
            if (usePrevTestScript) {
                add("--use-previous-test")
            }
        }
        // Each child is given workerForEachTask as its active processor cores, plus fixed JVM and
        // Java options.
        return CommandLauncher.launchCommand("mock-gen", arguments, flags) {
            // JVM options
            activeProcessorCores = workerForEachTask
            jvmOptions = listOf("-Xmx8g", "-XX:+UseShenandoahGC")
            javaOptions = listOf("--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED")
            processBuilder {
                val logOutput = taskEntry.findLogOutput(outputRoot)
                // Deleting and then creating the file gives each launch an empty log before stdout
                // is redirected into it.
                logOutput.deleteIfExists()
                logOutput.createFile()
                redirectOutput(logOutput.toFile())
                // Stderr is discarded and stdin is read from /dev/null, so only stdout reaches the
                // log and the child gets end-of-input on any read.
                redirectError(ProcessBuilder.Redirect.DISCARD)
                redirectInput(Path("/dev/null").toFile())
            }
        }
    }
}
