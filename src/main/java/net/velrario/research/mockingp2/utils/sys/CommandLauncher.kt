package net.velrario.research.mockingp2.utils.sys

/**
 * Starts one of this tool's commands in a child JVM.
 */
object CommandLauncher {
    const val MAIN_CLASS = "net.velrario.research.mockingp2.MainKt"

    /**
     * The command line is the command name, each option key followed by its value, then the
     * flags; the block sets the JVM side of the launch.
     */
    fun launchCommand(
        command: String,
        arguments: Map<String, String>,
        flags: List<String>,
        block: JavaProcessSpec.() -> Unit = {},
    ): Process = startJavaProcess(MAIN_CLASS) {
        // The block runs first, so the command line set here replaces any the block set.
        block()
        commandLine = listOf(command) + arguments.flatMap { (key, value) -> listOf(key, value) } + flags
    }
}
