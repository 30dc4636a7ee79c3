/*
 * Carries a failed process's exit code and both outputs, using stderr as the exception message.
 */
package net.velrario.research.mockingp2.utils

data class ProcessExecutionException(val exitCode: Int, val stdOut: String, val stdErr: String) :
    Exception(stdErr)
