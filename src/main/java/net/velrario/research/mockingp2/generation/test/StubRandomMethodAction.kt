package net.velrario.research.mockingp2.generation.test

/**
 * Defers receiver.stubRandomMethod() until invoked, so stubbing can be passed around as a plain
 * action.
 */
private class StubRandomMethodAction(private val receiver: TestCase) : () -> Unit {
    override fun invoke() {
        receiver.stubRandomMethod()
    }
}
