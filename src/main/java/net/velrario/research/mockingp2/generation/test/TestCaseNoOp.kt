package net.velrario.research.mockingp2.generation.test

/**
 * Shared callable that does nothing, usable wherever an action is optional.
 */
private object TestCaseNoOp : () -> Unit {
    override fun invoke() {}
}
