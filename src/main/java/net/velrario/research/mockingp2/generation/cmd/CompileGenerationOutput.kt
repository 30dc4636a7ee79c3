/*
 * Provides a command-line step that recompiles generated test code for a list of benchmark test
 * cases. IDs from a CSV become result metadata, and each result is read from the results
 * directory; a result is skipped if reading it throws or returns null. The gen-test source and
 * gen-test-classes output folders are deleted for every result that was read. Successful results
 * are then compiled concurrently, and the semaphore caps how many compile at the same time.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromString
import mu.KotlinLogging
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.benchmark.compileBenchmark
import net.velrario.research.mockingp2.benchmark.compileGeneratedCode
import net.velrario.research.mockingp2.eval.ExperimentResultMetaData
import net.velrario.research.mockingp2.eval.IdInfo
import okio.FileSystem
import okio.Path.Companion.toOkioPath

class CompileGenerationOutput :
    CliktCommand(name = "compile-gen-code") {
    private val logger = KotlinLogging.logger {}

    private val fs by lazy { FileSystem.SYSTEM }

    private val idList by option("--id-list")
        .path(mustExist = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()

    internal val benchmarkDir by option("--benchmark-dir")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    private val resultDir by option("--results-dir")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    /**
     * With the default of four permits, at most four test cases compile at once; passing
     * --parallel 2 lowers that to two.
     */
    internal val semaphore by option("--parallel")
        .int()
        .convert { Semaphore(it) }
        .default(Semaphore(4))

    @OptIn(ExperimentalPathApi::class)
    override fun run() {
        runBlocking(Dispatchers.Default) {
            val resultMetadata =
                idList.map {
                    ExperimentResultMetaData(it.id, it.project, it.testCase)
                }

            // runCatching means a failed read drops only that entry instead of aborting the whole
            // command, the same as a null result.
            val resultEntries = resultMetadata.mapNotNull { runCatching { it.readResultOrNull(benchmarkDir, resultDir) }.getOrNull() }

            // Clear previously generated sources and compiled classes
            resultEntries.map { benchmarkDir.resolve(it.metaData.project).resolve(it.metaData.testCaseId).resolve("src").resolve("gen-test") }.forEach { it.deleteRecursively() }
            // Cleanup covers every result that was read, failed ones included, so output from an
            // earlier run does not remain for entries that are not recompiled. Paths that do not
            // exist are left alone.
            resultEntries.map {
                benchmarkDir
                    .resolve(it.metaData.project)
                    .resolve(it.metaData.testCaseId)
                    .resolve("target")
                    .resolve("gen-test-classes")
            }.forEach { it.deleteRecursively() }

            // Each launch inherits Dispatchers.Default, and joinAll keeps runBlocking from
            // returning until every compilation has finished.
            resultEntries.filter { it.isSuccess }.map { result ->
                launch {
                    semaphore.withPermit {
                        logger.info { result.metaData.testCaseId }

                        val itemBenchDir = benchmarkDir.resolve(result.metaData.project).resolve(result.metaData.testCaseId)
                        // The info.yml in each test-case folder supplies the BenchmarkEntry that
                        // both compile steps use.
                        val entry = Yaml.default.decodeFromString<BenchmarkEntry>(itemBenchDir.resolve("info.yml").readText())
                        // Within one permit, the benchmark is compiled first and the generated
                        // code second.
                        compileBenchmark(itemBenchDir.toOkioPath(), entry)
                        compileGeneratedCode(itemBenchDir.toOkioPath(), entry, result.generatedCode)
                    }
                }
            }.joinAll()
        }
    }
}
