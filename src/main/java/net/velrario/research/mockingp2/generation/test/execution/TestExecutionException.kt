/*
 * An Exception subclass whose only state is the message passed to its constructor.
 */
package net.velrario.research.mockingp2.generation.test.execution

class TestExecutionException(message: String) : Exception(message)
