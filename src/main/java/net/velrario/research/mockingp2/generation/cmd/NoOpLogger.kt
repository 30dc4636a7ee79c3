package net.velrario.research.mockingp2.generation.cmd

/**
 * Does nothing when called; used where a logging callback is required.
 */
object NoOpLogger : () -> Unit {
    override fun invoke() {}
}
