package net.velrario.research.mockingp2.utils.sys

import java.io.File

/**
 * Stops nested DSL blocks from implicitly calling into an outer spec.
 */
@DslMarker
annotation class JavaProcessDsl

/**
 * What a child JVM is started with: java of the running JDK, the processor limit, the JVM and Java
 * options, the class path of this process, the main class and then the command line.
 */
@JavaProcessDsl
class JavaProcessSpec(val mainClass: String) {
    /**
     * Passed as -XX:ActiveProcessorCount; the child sees all processors when null.
     */
    var activeProcessorCores: Int? = null
    /**
     * Both option lists go before -cp, jvmOptions first, then javaOptions.
     */
    var jvmOptions: List<String> = emptyList()
    var javaOptions: List<String> = emptyList()

    /**
     * Arguments after the main class.
     */
    var commandLine: List<String> = emptyList()

    private val processBuilderActions = mutableListOf<ProcessBuilder.() -> Unit>()

    /**
     * The block is applied to the process builder before the process starts, e.g. for redirects or
     * the working directory.
     */
    fun processBuilder(block: ProcessBuilder.() -> Unit) {
        // Actions run in the order added, after the command is set.
        processBuilderActions += block
    }

    fun buildCommand(): List<String> = buildList {
        add(JvmUtils.findJavaExecutable().toString())
        activeProcessorCores?.let { add("-XX:ActiveProcessorCount=$it") }
        addAll(jvmOptions)
        addAll(javaOptions)
        add("-cp")
        // Entries are joined with the platform separator, ':' on Unix and ';' on Windows.
        add(JvmUtils.getCurrentClassPath().joinToString(File.pathSeparator))
        add(mainClass)
        addAll(commandLine)
    }

    /**
     * Each call builds the command anew, so spec changes made before the call are included.
     */
    fun createProcessBuilder(): ProcessBuilder =
        ProcessBuilder(buildCommand()).apply { processBuilderActions.forEach { it() } }
}

fun startJavaProcess(mainClass: String, block: JavaProcessSpec.() -> Unit): Process =
    JavaProcessSpec(mainClass).apply(block).createProcessBuilder().start()

/**
 * Kills the process and whatever it started without letting them clean up (SIGKILL on Unix).
 */
fun Process.sendSigKill() {
    // Descendants are listed while the parent is still alive; once it dies, its orphaned children
    // may no longer be reported as its descendants.
    descendants().forEach { it.destroyForcibly() }
    destroyForcibly()
}
