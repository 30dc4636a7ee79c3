/*
 * Wraps a throwable from the code under test, exposed as targetException.
 */
package net.velrario.research.mockingp2.generation.test

class TargetCodeException(val targetException: Throwable): Exception()
