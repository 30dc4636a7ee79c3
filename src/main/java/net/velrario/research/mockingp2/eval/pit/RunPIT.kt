package net.velrario.research.mockingp2.eval.pit

import java.io.File
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import mu.KotlinLogging
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.generation.JavaCompiler
import net.velrario.research.mockingp2.utils.ProcessExecutionException
import net.velrario.research.mockingp2.utils.sys.JvmUtils

private val logger = KotlinLogging.logger {}

/**
 * Runs PIT's command line (the jars in [pitDir]) on the class under test with the test compiled in
 * `target/<kind>-classes`, e.g. kind "dev-test" or "gen-test". The CSV report goes to a folder named
 * by the start time (yyyyMMddHHmm) under `pi-test-reports/<kind>`. A non-zero exit throws
 * [ProcessExecutionException] with PIT's output.
 */
fun runPIT(entryDir: Path, entry: BenchmarkEntry, kind: String, pitDir: Path) {
    // Made absolute because the child runs in this directory, where a path relative to the
    // caller's working directory would resolve differently.
    val itemDir = entryDir.toAbsolutePath().normalize()
    // PIT's own jars form the JVM class path, joined with the platform separator. The entry's code
    // goes separately through --classPath.
    val pitClassPath = pitDir.listDirectoryEntries("*.jar")
        .joinToString(File.pathSeparator) { it.toAbsolutePath().normalize().toString() }
    // PIT separates its --classPath entries with commas.
    val testClassPath = (itemDir.resolve("libs").listDirectoryEntries("*.jar") + listOf(
        itemDir.resolve("target").resolve("classes"),
        itemDir.resolve("target").resolve("$kind-classes"),
    )).joinToString(",")

    val command = listOf(
        JvmUtils.findJavaExecutable().toString(),
        "-cp", pitClassPath,
        "org.pitest.mutationtest.commandline.MutationCoverageReport",
        "--reportDir", itemDir.resolve("pi-test-reports").resolve(kind).toString(),
        "--timestampedReports", "true",
        "--outputFormats", "CSV",
        "--targetClasses", entry.classUnderTest,
        "--targetTests", entry.testClass,
        "--sourceDirs", itemDir.resolve("src").resolve("main").resolve("java").toString(),
        "--classPath", testClassPath,
    )
    logger.debug { command.joinToString(" ") }
    val process = ProcessBuilder(command).directory(itemDir.toFile()).start()
    val (stdOut, stdErr) = JavaCompiler.pumpOutputAndWait(process)
    if (process.exitValue() != 0) {
        // The captured output travels with the exception, so the caller can report why PIT failed.
        throw ProcessExecutionException(process.exitValue(), stdOut, stdErr)
    }
}
