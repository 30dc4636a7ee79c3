package net.velrario.research.mockingp2.generation.test.statements

/**
 * Mockito's `Stubber` object, loaded by the test's class loader and handled only through
 * [net.velrario.research.mockingp2.generation.test.execution.MockitoInvoker].
 */
typealias KMockitoStubber = Any
