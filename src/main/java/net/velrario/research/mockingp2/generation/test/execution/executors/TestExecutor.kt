package net.velrario.research.mockingp2.generation.test.execution.executors

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.RuntimeData

/**
 * Runs one test case and returns the runtime data collected from it.
 */
interface TestExecutor {
    suspend fun executeTest(testCase: TestCase): RuntimeData
}
