package net.velrario.research.mockingp2.generation.test

import kotlinx.coroutines.runBlocking
import net.velrario.research.mockingp2.SampleBench
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.GenerationInput
import net.velrario.research.mockingp2.generation.test.execution.RuntimeData
import net.velrario.research.mockingp2.generation.test.execution.executors.LocalTestExecutor
import net.velrario.research.mockingp2.generation.test.execution.executors.TestExecutor
import net.velrario.research.mockingp2.generation.test.variables.CapturedVariable
import net.velrario.research.mockingp2.generation.test.variables.RootMockObject
import net.velrario.research.mockingp2.generation.valuepool.APICallPool
import net.velrario.research.mockingp2.generation.valuepool.LiteralPool

/**
 * The search set up on the instrumented sample entry as mock-gen sets it up, except that each
 * test case runs in this JVM through the executor that mock-gen's child process uses.
 */
object SampleSearch {
    /**
     * Built once per JVM on first use. Config, literal and API pools are set up before TestCase,
     * which gets the in-process executor.
     */
    val input: GenerationInput by lazy {
        GenerationInput.parseDirectory(SampleBench.instrumentedEntry).also {
            GenerationConfig.setup(11, it)
            LiteralPool.scanForLiterals(it, false, false)
            APICallPool.setup(it, false, false)
            TestCase.setup(it.resolveTestExecutionClassPath(), InProcessExecutor)
        }
    }

    private object InProcessExecutor : TestExecutor {
        /**
         * Setup and run share LocalTestExecutor, so calls are serialized to keep one case's setup
         * from meeting another's run. A suspend call cannot sit inside synchronized, hence
         * runBlocking.
         */
        override suspend fun executeTest(testCase: TestCase): RuntimeData = synchronized(this) {
            LocalTestExecutor.setup(input.resolveTestExecutionClassPath(), testCase)
            runBlocking { LocalTestExecutor.executeTest(testCase) }
        }
    }

    /** The test case that mock-gen starts from: the sample's mock and captured variables, no statements. */
    fun seed(): TestCase = with(input.metadata) {
        // A new case on each call, so separate searches share no statements.
        TestCase(
            testClass, testMethod,
            rootMockObjects.map { RootMockObject(it.value, it.key) },
            capturedVariables.map { CapturedVariable(it.value, it.key) },
            TestCaseMetrics(exerciseInstructionCount, assertionCount, assertEqualsCount),
        )
    }
}
