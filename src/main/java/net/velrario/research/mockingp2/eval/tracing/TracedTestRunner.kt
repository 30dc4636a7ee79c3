@file:JvmName("TracedTestRunner")

package net.velrario.research.mockingp2.eval.tracing

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.system.exitProcess
import mu.KotlinLogging
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.generation.JavaCompiler
import net.velrario.research.mockingp2.generation.test.execution.JUnitRunner
import net.velrario.research.mockingp2.utils.sys.JvmUtils

private val logger = KotlinLogging.logger {}

/**
 * The system property that tells the default-package `TraceContainer` where to write the trace.
 */
private const val TRACE_FILE_PROPERTY = "mockingp2.trace.file"
/**
 * Must name this file's JvmName class, since the child JVM starts this main by that name.
 */
private const val RUNNER_MAIN_CLASS = "net.velrario.research.mockingp2.eval.tracing.TracedTestRunner"

/**
 * Runs the test method from `target/traced-<kind>-classes` (kind "dev-test" or "gen-test"; the
 * test's other classes come from `target/<kind>-classes`) in a child JVM against the traced
 * production classes, leaving the trace in `<entryDir>/<kind>.traces`. A test that fails or a
 * child that dies is logged; what was traced up to then is kept.
 */
fun runTracedTests(entryDir: Path, entry: BenchmarkEntry, kind: String) {
    val itemDir = entryDir.toAbsolutePath().normalize()
    val traceFile = itemDir.resolve("$kind.traces")
    // A stale trace must not stand in for a run that writes none.
    Files.deleteIfExists(traceFile)

    // The entry's classes and jars come before this program's class path (which holds the JUnit
    // launcher and engines, the runner and TraceContainer), so the test runs with its own libraries.
    val classPath = listOf(
        itemDir.resolve("target").resolve("traced-classes"),
        itemDir.resolve("target").resolve("traced-$kind-classes"),
        itemDir.resolve("target").resolve("$kind-classes"),
    ) + itemDir.resolve("libs").listDirectoryEntries("*.jar")
    // The property name must stay equal to the one TraceContainer reads in the child. Traced test
    // classes come before the untraced <kind>-classes, so the traced copy of the test class is the
    // one loaded.
    val command = listOf(
        JvmUtils.findJavaExecutable().toString(),
        "-D$TRACE_FILE_PROPERTY=$traceFile",
        "-cp",
        (classPath.map { it.toString() } + JvmUtils.getCurrentClassPath()).joinToString(File.pathSeparator),
        RUNNER_MAIN_CLASS,
        entry.testClass,
        entry.testMethod,
    )
    val process = ProcessBuilder(command).directory(itemDir.toFile()).start()
    val (stdOut, stdErr) = JavaCompiler.pumpOutputAndWait(process)
    if (process.exitValue() != 0) {
        logger.warn { "Traced $kind run of ${entry.testClass}::${entry.testMethod} exited with ${process.exitValue()}:\n$stdOut\n$stdErr" }
    }
}

/**
 * Child JVM started by [runTracedTests]: runs the test method named by the arguments (class,
 * method) and exits with 0 when it passes, 1 otherwise. TraceContainer writes the trace when the
 * test method returns, or at exit.
 */
fun main(args: Array<String>) {
    // Only the first two arguments are used. Fewer than two throw before the test runs.
    val (testClassName, testMethodName) = args
    val failure = JUnitRunner().runTestCase(Class.forName(testClassName), testMethodName)
    failure?.printStackTrace()
    // exitProcess runs shutdown hooks, so a trace that the test never dumped is still written.
    exitProcess(if (failure == null) 0 else 1)
}
