/*
 * Compiles each benchmark test case listed in a CSV, one directory per listed project and test
 * case under the benchmark root. Each directory gets its own coroutine, and a shared semaphore
 * caps how many run at once. Inside a permit, the directory's info.yml becomes a BenchmarkEntry
 * that drives both compile steps. The command returns once every coroutine has been joined.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.ajalt.clikt.parameters.types.path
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
import net.velrario.research.mockingp2.benchmark.compileDevTest
import net.velrario.research.mockingp2.eval.IdInfo
import okio.FileSystem
import okio.Path.Companion.toPath
import okio.buffer

class CompileDevTest : CliktCommand(name = "compile-dev-test") {
    private val logger = KotlinLogging.logger { }
    private val fs: FileSystem by lazy { FileSystem.SYSTEM }
    private val benchmarkDir by option("--benchmark-dir").convert { it.toPath() }.required().check { fs.metadata(it).isDirectory }
    private val idList by option("--id-list").path(mustExist = true, canBeDir = false).convert { IdInfo.parseFromCsv(it) }.required()
    /**
     * The value sets the permit count of the one semaphore all coroutines share; without it four
     * run at once, and a value below one fails when the semaphore is built.
     */
    private val semaphore by option("--parallel").int().convert { Semaphore(it) }.default(Semaphore(4))

    override fun run() = runBlocking(Dispatchers.Default) {
        // An entry with project p and test case t maps to benchmarkDir/p/t.
        idList.map { benchmarkDir / it.project / it.testCase }
            .map { inputDir ->
                launch {
                    semaphore.withPermit {
                        val benchmarkInfo = Yaml.default.decodeFromString<BenchmarkEntry>(fs.source(inputDir / "info.yml").buffer().use { it.readUtf8() })
                        logger.info { "Processing $inputDir" }
                        logger.info { "Compiling" }
                        compileBenchmark(inputDir, benchmarkInfo)
                        // Runs after compileBenchmark under the same permit, so within a directory
                        // the steps are sequential while directories overlap.
                        compileDevTest(inputDir, benchmarkInfo)
                    }
                }
            }
            .joinAll()
    }
}
