/*
 * Runs a single test case as its own process. The command reads a protobuf-encoded TestCase from
 * standard input and prepares the global generation config and the local executor from the input
 * directory. It runs the test and wraps either its outcome or the thrown stack trace in a
 * RemoteExecutionResult. That result is encoded with the same ProtoBuf instance and written to
 * result.bin.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.GenerationInput
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.RemoteExecutionResult
import net.velrario.research.mockingp2.generation.test.execution.executors.LocalTestExecutor
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

class TestExecutorCommand : CliktCommand(
    name = "mock-gen-test-executor"
) {
    private val logger = KotlinLogging.logger {}

    /**
     * Must name an existing directory, which is parsed into a GenerationInput before run starts.
     */
    private val input: GenerationInput by option(
        "--input"
    ).path(
        mustExist = true,
        canBeFile = false
    ).convert {
        GenerationInput.parseDirectory(it)
    }.required()

    private val resultFile: Path by option(
        "--result-dir"
    ).path(
        mustExist = false,
        canBeFile = false
    ).convert {
        it.resolve("result.bin")
    }.required()

    private val encoder = ProtoBuf { }

    override fun run() = runBlocking(Dispatchers.IO) {
        logger.debug { "Setting up environment." }
        GenerationConfig.setup(null, input)

        // Blocks until standard input reaches end of stream, so the caller must close it after
        // sending the test.
        val testBytes = System.`in`.readAllBytes()
        val testCase = encoder.decodeFromByteArray<TestCase>(testBytes)

        // Must run before executeTest.
        LocalTestExecutor.setup(input.resolveTestExecutionClassPath(), testCase)

        // Catching Throwable means errors also yield a result file instead of aborting.
        val executionResult = try {
            RemoteExecutionResult.create(LocalTestExecutor.executeTest(testCase))
        } catch (e: Throwable) {
            RemoteExecutionResult.createExceptional(e.stackTraceToString())
        }

        val resultBytes = encoder.encodeToByteArray(executionResult)

        Files.write(resultFile, resultBytes)
        // Exits with status 0 whatever the test outcome, which is only in the file.
        exitProcess(0)
    }
}
