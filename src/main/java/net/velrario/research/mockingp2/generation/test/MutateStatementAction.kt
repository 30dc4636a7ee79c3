package net.velrario.research.mockingp2.generation.test

/**
 * Defers receiver.mutateStatement() until invoked, so the mutation can be passed around as a plain
 * action.
 */
private class MutateStatementAction(private val receiver: TestCase) : () -> Unit {
    override fun invoke() {
        receiver.mutateStatement()
    }
}
