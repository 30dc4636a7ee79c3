/*
 * Compiles Java 11 sources by running the JDK's javac as a child process. There are two forms: a
 * whole source tree against a classpath, or a single test script against libraries plus a compiled
 * source root. Both forms set JAVA_HOME to the JDK home given at construction. Both drain the
 * process output through pumpOutputAndWait and throw ProcessExecutionException, carrying the exit
 * code, stdout and stderr, when javac exits nonzero.
 */
package net.velrario.research.mockingp2.generation

import java.nio.file.FileSystems
import java.nio.file.Files
import java.util.stream.Collectors
import kotlin.concurrent.thread
import kotlin.io.path.extension
import net.velrario.research.mockingp2.utils.ProcessExecutionException
import net.velrario.research.mockingp2.utils.pathSeparator
import net.velrario.research.mockingp2.utils.sys.JvmUtils
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath

/**
 * Environment-aware compiler invoker.
 * @param javaHome Home directory of the JDK, used to locate `javac` and passed to it as `JAVA_HOME`.
 *                 Defaults to the current Java home reported by [JvmUtils].
 */
class JavaCompiler(private val javaHome: Path = JvmUtils.getCurrentJavaHome().toPath()) {
    companion object {
        /**
         * Reads stdout and stderr on two background threads so that javac cannot stall writing to
         * a full pipe while the caller waits for it; returns the pair as (stdout, stderr).
         */
        fun pumpOutputAndWait(compilerProcess: Process): Pair<String, String> {
            var stdOut = ""
            val stdoutPumper = thread(isDaemon = true, name = "JavaCompiler.StdoutPumper") {
                stdOut = compilerProcess.inputStream.readAllBytes().decodeToString()
            }
            var stdErr = ""
            val stdErrPumper = thread(isDaemon = true, name = "JavaCompiler.StderrPumper") {
                stdErr = compilerProcess.errorStream.readAllBytes().decodeToString()
            }
            compilerProcess.waitFor()

            // Joining after waitFor guarantees both reads have finished, and their writes to
            // stdOut and stdErr are visible, before the pair is returned; without the joins the
            // output could come back empty or cut short.
            stdoutPumper.join()
            stdErrPumper.join()

            return stdOut to stdErr
        }
    }

    private val javacExecutable = JvmUtils.findJavaCompilerExecutable(javaHome.toNioPath())
    private val fs by lazy { FileSystem.SYSTEM }

    /**
     * Compiles every .java file under sourceRoot into a freshly emptied outputRoot, with debug
     * info on and warnings suppressed.
     */
    fun compile(sourceRoot: Path, classPath: List<Path>, outputRoot: Path) {
        fs.createDirectories(outputRoot)
        val builder = ProcessBuilder()

        val command = mutableListOf<String>()
        command += javacExecutable.toAbsolutePath().toString()
        command += "-cp"
        command +=
            classPath.joinToString(FileSystems.getDefault().pathSeparator) {
                fs.canonicalize(it).toString()
            }
        command += "-d"
        // Deleting and recreating the directory removes class files left by an earlier run; it
        // must exist again before it can be canonicalized on the next line.
        fs.deleteRecursively(outputRoot)
        fs.createDirectories(outputRoot)
        command += fs.canonicalize(outputRoot).toString()
        command += "-g"
        command += "-nowarn"
        command += "-Xlint:none"
        command += "-source"
        command += "11"
        command += "-target"
        command += "11"
        command += "-sourcepath"
        command += fs.canonicalize(sourceRoot).toString()

        // Files.walk descends into nested directories, so sources in any package subfolder are
        // included.
        val javaFiles =
            Files.walk(sourceRoot.toNioPath()).filter { it.extension == "java" }
                .collect(Collectors.toList())
        command += javaFiles.map { it.normalize().toAbsolutePath().toString() }

        builder.command(command)
        builder.environment()["JAVA_HOME"] = fs.canonicalize(javaHome).toString()

        val compilerProcess = builder.start()
        val (stdOut, stdErr) = pumpOutputAndWait(compilerProcess)

        // exitValue is valid here because pumpOutputAndWait has already waited for the process to
        // end.
        if (compilerProcess.exitValue() != 0) {
            throw ProcessExecutionException(
                compilerProcess.exitValue(),
                stdOut,
                stdErr
            )
        }
    }

    fun compile(
        testScript: java.nio.file.Path,
        sourceTargetRoot: java.nio.file.Path,
        libs: List<java.nio.file.Path>,
        outputRoot: java.nio.file.Path
    ) {
        Files.createDirectories(outputRoot)
        // The source root goes last on the classpath, so a class found in any lib shadows one of
        // the same name there; libs a.jar, b.jar and root out become "a.jar:b.jar:out" on Unix.
        val classpath =
            (libs + listOf(sourceTargetRoot)).joinToString(
                FileSystems.getDefault().pathSeparator
            ) { it.normalize().toAbsolutePath().toString() }
        val builder = ProcessBuilder()

        builder.command(
            javacExecutable.toAbsolutePath().toString(),
            "-cp",
            classpath,
            "-d",
            outputRoot.toAbsolutePath().toString(),
            "-g",
            "-source",
            "11",
            "-target",
            "11",
            testScript.toAbsolutePath().toString()
        )
        builder.environment()["JAVA_HOME"] = fs.canonicalize(javaHome).toString()

        val compilerProcess = builder.start()
        val (stdOut, stdErr) = pumpOutputAndWait(compilerProcess)

        if (compilerProcess.exitValue() != 0) {
            throw ProcessExecutionException(
                compilerProcess.exitValue(),
                stdOut,
                stdErr
            )
        }
    }
}
