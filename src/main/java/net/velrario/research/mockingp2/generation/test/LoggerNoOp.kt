package net.velrario.research.mockingp2.generation.test

/**
 * Callable that does nothing, for places where no logging action is wanted.
 */
private object LoggerNoOp : () -> Unit {
    override fun invoke() {}
}
