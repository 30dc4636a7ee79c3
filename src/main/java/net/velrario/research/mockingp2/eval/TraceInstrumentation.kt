/*
 * A command-line command that, for each test case listed in a CSV file, reads the case's info.yml
 * into a BenchmarkEntry, instruments the case for tracing and runs its traced tests. Per case,
 * both instrumentation steps run before any traced run, and "dev-test" is traced before
 * "gen-test".
 */
package net.velrario.research.mockingp2.eval

import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import kotlinx.serialization.decodeFromString
import mu.KotlinLogging
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.eval.tracing.instrumentForTracing
import net.velrario.research.mockingp2.eval.tracing.instrumentTestForTraceDump
import net.velrario.research.mockingp2.eval.tracing.runTracedTests
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readText

class TraceInstrumentation :
    CliktCommand(name = "tracing-instrumentation") {
    private val logger = KotlinLogging.logger { }

    private val idList: List<IdInfo> by option("--id-list")
        .path(mustExist = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()

    /**
     * Made absolute and normalized so every resolved case path below is absolute.
     */
    private val benchmarkDir: Path by option("--benchmark-dir")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    override fun run() {
        // An id with project "p" and testCase "t" maps to <benchmarkDir>/p/t; every info.yml is
        // parsed before the loop, so an unreadable one stops the command before any case is
        // instrumented.
        val instrumentedList = idList.map {
            benchmarkDir.resolve(it.project).resolve(it.testCase)
        }.map { it to Yaml.default.decodeFromString<BenchmarkEntry>(it.resolve("info.yml").readText()) }

        instrumentedList.forEach { (path, entry) ->
            logger.info { "Instrumenting ${entry.testClass}::${entry.testMethod}" }
            // Both instrumentation calls precede the traced runs, which depend on the instrumented
            // code.
            instrumentForTracing(path, entry)
            instrumentTestForTraceDump(path, entry)

            runTracedTests(path, entry, "dev-test")
            // Generated tests are only run when their compiled classes exist; otherwise an earlier
            // gen-test.traces is removed so that it does not stand in for a missing generated test.
            val genTestClasses = path.resolve("target").resolve("gen-test-classes")
            if (Files.exists(genTestClasses)) {
                runTracedTests(path, entry, "gen-test")
            } else {
                Files.deleteIfExists(path.resolve("gen-test.traces"))
            }
        }
    }
}
