/*
 * Once `configure()` is called, output printed to System.out goes through DelegateOutputStream to
 * the "Stdout" logger at info level. Output printed to System.err goes to the "Stderr" logger at
 * error level.
 */
package net.velrario.research.mockingp2.utils

import java.io.PrintStream
import mu.KotlinLogging

object StdOutputRedirect {
    internal val stdoutLogger = KotlinLogging.logger("Stdout")
    internal val stderrLogger = KotlinLogging.logger("Stderr")

    private val stdoutRedirectStream = DelegateOutputStream { stdoutLogger.info(it) }
    private val stderrRedirectStream = DelegateOutputStream { stderrLogger.error(it) }

    fun configure() {
        System.setOut(PrintStream(stdoutRedirectStream))
        System.setErr(PrintStream(stderrRedirectStream))
    }
}
