/*
 * Lazily builds the warning for a request whose type hit the recursion limit and is mocked as
 * null.
 */
package net.velrario.research.mockingp2.generation.test

private class RecursionLimitMessage(private val request: ValuePopulationRequest) : () -> String? {
    override fun invoke(): String? {
        return "Recursion limit reached and can not mock ${request.requestedType}, fallback to null."
    }
}
