/*
 * Keeps one shared execution environment for a single test case and runs it. Call setup first,
 * because every other member reads that environment. Mock objects and captured variables are
 * registered into it, setup statements run, and executeTest then runs the test.
 * executeSetupStatements runs every stub statement and keeps going past failures. It then resets
 * the statements' reactions and clears the invocations Mockito recorded on the mocks.
 */
package net.velrario.research.mockingp2.generation.test.execution.executors

import java.nio.file.Path
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.test.TargetCodeException
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.execution.RuntimeData
import net.velrario.research.mockingp2.generation.test.statements.StubStatement

object LocalTestExecutor : TestExecutor {
    private val logger = KotlinLogging.logger {}
    /**
     * Set only by setup; reading executionEnvironment before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _executionEnvironment: ExecutionEnvironment
    val executionEnvironment: ExecutionEnvironment
        get() = _executionEnvironment

    fun setup(classPath: List<Path>, testCase: TestCase) {
        _executionEnvironment = ExecutionEnvironment(testCase, classPath)
    }

    override suspend fun executeTest(testCase: TestCase): RuntimeData {
        logger.debug { "Executing test #${testCase.serialNumber}" }
        // Throws IllegalArgumentException when the test case has no root mock objects.
        require(testCase.rootMockObjects.isNotEmpty())
        return executionEnvironment.runTest()
    }

    fun registerMockObject(mockObject: Any, varName: String) {
        executionEnvironment.registerRootMockObject(mockObject, varName)
    }

    fun registerVariable(value: Any?, varName: String) {
        executionEnvironment.registerCapturedVariable(value, varName)
    }

    fun executeSetupStatements() {
        val testCase = executionEnvironment.testCase
        testCase.stubStatements.forEach {
            // Each statement's failure is caught on its own, so later statements still execute.
            val e = runCatching { it.execute(executionEnvironment) }.exceptionOrNull()
            if (e != null) {
                // TargetCodeException is skipped without any logging.
                if (e is TargetCodeException) {
                    return@forEach
                }
                logger.debug {
                    "In test case ${testCase.serialNumber}, got ${e::class.qualifiedName} " +
                            "when executing a ${it::class.simpleName}."
                }
                // Only StubStatement failures get a full stack trace at warn level.
                if (it is StubStatement) {
                    logger.warn { e.stackTraceToString() }
                }
            }
        }
        testCase.stubStatements.filterIsInstance<StubStatement>().flatMap { it.reactions }.forEach { it.reset() }
        // Mock objects with no entry in localVariables are dropped by mapNotNull and are not
        // cleared.
        testCase.mockObjects.mapNotNull { executionEnvironment.localVariables[it] }.forEach {
            // Static Mockito.clearInvocations(vararg mocks), so the mock is passed as a one-element array
            executionEnvironment.mockitoInvoker.clearInvocationsMethod.invoke(null, arrayOf(it))
        }
    }
}
