/*
 * Reruns mutation testing for the cases in an id list and writes a CSV summary with one row per
 * case. run reads each case's stored generation result, drops cases that have none, and clears old
 * generated-test sources, classes and PIT reports. Then it compiles and runs PIT on the developer
 * and generated tests of each successful case in concurrent coroutines, limited by the semaphore.
 * After every job has joined, it writes rows ordered by numeric id, joining generation statistics
 * with mutant counts read from the newest PIT report of each suite.
 */
package net.velrario.research.mockingp2.eval

import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.benchmark.compileBenchmark
import net.velrario.research.mockingp2.benchmark.compileGeneratedCode
import net.velrario.research.mockingp2.eval.pit.runPIT
import net.velrario.research.mockingp2.utils.ProcessExecutionException
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromString
import mu.KotlinLogging
import okio.FileSystem
import okio.Path.Companion.toOkioPath
import java.nio.file.Files
import java.nio.file.Path

class RunMutationCommand() : CliktCommand(name = "run-mutation") {
    /**
     * Each CSV entry becomes one case, and run keeps only the cases whose result can be read.
     */
    private val idList: List<IdInfo> by option("--id-list").path(mustExist = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()
    val benchmarkDir: Path by option("--benchmark-dir").path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()
    private val resultDir: Path by option("--results-dir").path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    val pitToolChainLocation by option("--pit").path(canBeFile = false).required()
    /**
     * The permit count limits how many cases compile and run PIT at the same time; without
     * --parallel it is four.
     */
    val semaphore by option("--parallel").int().convert { Semaphore(it) }.default(Semaphore(4))

    private val output by option("--output").path(canBeDir = false).required()

    val logger = KotlinLogging.logger {}

    private val fs by lazy {
        FileSystem.SYSTEM
    }

    @OptIn(ExperimentalPathApi::class)
    override fun run() {
        runBlocking(Dispatchers.Default) {
            // A case whose readResultOrNull gives null drops out of every later step, so the CSV
            // can have fewer rows than the id list.
            val resultEntries = idList.map {
                ExperimentResultMetaData(it.id, it.project, it.testCase)
            }.mapNotNull { it.readResultOrNull(benchmarkDir, resultDir) }

            // Only the generated-test reports are removed, so a later read of dev-test may find a
            // report from an earlier run if this run does not produce one.
            resultEntries.map {
                benchmarkDir.resolve(it.metaData.project).resolve(it.metaData.testCaseId).resolve("pi-test-reports")
                    .resolve("gen-test")
            }.filter { Files.exists(it) }.forEach { it.deleteRecursively() }

            // Sources and classes are cleared for every case with a result, including failed ones,
            // which are not rebuilt below.
            resultEntries.map {
                benchmarkDir.resolve(it.metaData.project).resolve(it.metaData.testCaseId).resolve("src")
                    .resolve("gen-test")
            }.forEach { it.deleteRecursively() }

            resultEntries.map {
                benchmarkDir.resolve(it.metaData.project).resolve(it.metaData.testCaseId).resolve("target")
                    .resolve("gen-test-classes")
            }.forEach { it.deleteRecursively() }

            // Failed cases are not run, and their gen-test reports were deleted above, so their
            // rows later get empty mutation columns.
            resultEntries.filter { it.isSuccess }.map { result ->
                launch {
                    // One permit is held through both compilations and both PIT runs of a case.
                    semaphore.withPermit {
                        logger.info { result.metaData.testCaseId }
                        val itemBenchDir = benchmarkDir.resolve(result.metaData.project).resolve(result.metaData.testCaseId)
                        val entry = Yaml.default.decodeFromString<BenchmarkEntry>(
                            itemBenchDir.resolve("info.yml").readText()
                        )

                        logger.info { "Compiling" }
                        // Compilation is outside the try, so an exception here ends the launch;
                        // under runBlocking this cancels the other cases and no output is written.
                        compileBenchmark(itemBenchDir.toOkioPath(), entry)
                        compileGeneratedCode(itemBenchDir.toOkioPath(), entry, result.generatedCode)
                        // If the developer-test run throws, the generated-test run is skipped and
                        // the error is only logged.
                        try {
                            logger.info { "Running mutation for developer tests." }
                            runPIT(itemBenchDir, entry, "dev-test", pitToolChainLocation)

                            logger.info { "Running mutation for generated tests." }
                            runPIT(itemBenchDir, entry, "gen-test", pitToolChainLocation)
                        } catch (e: ProcessExecutionException) {
                            logger.error { e }
                        }
                    }
                }
            }.joinAll()

            // Each row has three generation columns, each followed by a comma, then four mutation
            // columns, for example "g,t,s,i,d,b,n"; a failed case with no reports gives six bare
            // commas.
            val builder = StringBuilder()
            // Ids must parse as Int, otherwise the sort throws and nothing is written.
            resultEntries.sortedBy { it.metaData.id.toInt() }.forEach {
                if (it.isSuccess) {
                    builder.append(it.generationsTaken.toString())
                    builder.append(",")
                    builder.append(it.timeCostInSeconds.toString())
                    builder.append(",")
                    builder.append(it.stubCodeSize.toString())
                    builder.append(",")
                } else {
                    builder.append(",")
                    builder.append(",")
                    builder.append(",")
                }
                // All reading and counting happen before the first append in this block, so a
                // missing or unreadable report leaves only the three commas from the catch.
                try {
                    val reportDir = benchmarkDir.resolve(it.metaData.project).resolve(it.metaData.testCaseId).resolve("pi-test-reports")
                    val devMutation = getLatestMutation(reportDir.resolve("dev-test"))
                    val genMutation = getLatestMutation(reportDir.resolve("gen-test"))
                    // The injected count is the number of mutant lines in the developer-test
                    // mutations.csv; the empty string after its final newline is not one.
                    val injected = devMutation.lines().count { it.isNotBlank() }
                    // Killed mutants are compared by their columns before the status, whatever
                    // test killed them (see MutationStatus).
                    val killedByDev = devMutation.lines().filter { it.contains(",KILLED,") }.toSet()
                    val killedByGen = genMutation.lines().filter { it.contains(",KILLED,") }.toSet()

                    val status = MutationStatus(
                        injected,
                        killedByDev,
                        killedByGen
                    )
                    builder.append(status.injected)
                    builder.append(",")
                    builder.append(status.killByDev.size)
                    builder.append(",")
                    builder.append(status.killByBoth.size)
                    builder.append(",")
                    builder.append(status.killByGen.size)
                } catch (t: Throwable) {
                    builder.append(",")
                    builder.append(",")
                    builder.append(",")
                }
                builder.append('\n')
            }
            output.writeText(builder.toString())
        }
    }

    // Report subdirectories are named by a number; the largest one is the most recent run.
    private fun getLatestMutation(reportDir: Path): String {
        // Names are compared as numbers, so of the runs 170 and 9 the run 170 is chosen. maxBy
        // throws on an empty directory, and toLong throws on a name that is not a number; the
        // caller catches both.
        return reportDir.listDirectoryEntries().maxBy { it.name.toLong() }.resolve("mutations.csv").readText()
    }
}
