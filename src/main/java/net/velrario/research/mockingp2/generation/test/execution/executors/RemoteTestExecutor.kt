/*
 * Runs each test case in its own child JVM and collects what that run reports. executeTest takes a
 * semaphore permit, creates two temp directories, starts the child, writes the protobuf-encoded
 * test case to its stdin and waits up to 60 seconds, killing it if it is still alive. After the
 * permit is released, it decodes result.bin from the result directory, deletes both directories,
 * throws if a stack trace came back, and otherwise merges invocation data into the shared
 * MethodInvocationPool. setup must run first, because the lateinit fields are read during
 * execution.
 */
package net.velrario.research.mockingp2.generation.test.execution.executors

import java.nio.file.Files
import java.nio.file.Path as JavaPath
import java.util.concurrent.TimeUnit
import kotlin.io.path.absolutePathString

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf

import mu.KotlinLogging

import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.execution.RemoteExecutionResult
import net.velrario.research.mockingp2.generation.test.execution.RuntimeData
import net.velrario.research.mockingp2.generation.test.execution.TestExecutionException
import net.velrario.research.mockingp2.generation.valuepool.MethodInvocationPool
import net.velrario.research.mockingp2.utils.deleteRecursively
import net.velrario.research.mockingp2.utils.sys.CommandLauncher
import net.velrario.research.mockingp2.utils.sys.sendSigKill
import net.velrario.research.mockingp2.utils.sys.startJavaProcess

import okio.Path

object RemoteTestExecutor : TestExecutor {
    private val logger = KotlinLogging.logger { }

    private lateinit var executorVmOptions: List<String>
    private lateinit var inputDir: Path
    private val encoder = ProtoBuf { }

    /**
     * Must be called before executeTest; otherwise reading the lateinit fields throws
     * UninitializedPropertyAccessException. tempDir is declared below but is also assigned here.
     */
    fun setup(executorVmOptions: List<String>, inputDir: Path, tempDir: Path) {
        this.executorVmOptions = executorVmOptions
        this.inputDir = inputDir
        this.tempDir = tempDir
    }

    private lateinit var tempDir: Path

    private val semaphore = Semaphore(Runtime.getRuntime().availableProcessors())

    /**
     * The child gets the shared input dir and its own result dir as arguments. Its stdout and
     * stderr are discarded, so only the result file carries output back; stdin is piped so the
     * test case can be sent.
     */
    private fun runExecutor(resultDir: JavaPath, workingDir: JavaPath): Process =
        startJavaProcess(CommandLauncher.MAIN_CLASS) {
            activeProcessorCores = 1
            commandLine = listOf(
                "mock-gen-test-executor",
                "--input",
                inputDir.toNioPath().absolutePathString(),
                "--result-dir",
                resultDir.absolutePathString()
            )
            // Opens jdk.internal.loader to unnamed modules inside the child JVM.
            javaOptions = listOf("--add-opens", "java.base/jdk.internal.loader=ALL-UNNAMED")
            jvmOptions = executorVmOptions
            processBuilder {
                directory(workingDir.toFile())
                redirectInput(ProcessBuilder.Redirect.PIPE)
                redirectOutput(ProcessBuilder.Redirect.DISCARD)
                redirectError(ProcessBuilder.Redirect.DISCARD)
            }
        }

    override suspend fun executeTest(testCase: TestCase): RuntimeData = coroutineScope {
        // The permit covers only directory creation and the child's run; decoding and cleanup
        // happen after it is released.
        val (workingDirectory, resultDir) = semaphore.withPermit {
            withContext(Dispatchers.IO) {
                val workingDir = Files.createTempDirectory(tempDir.toNioPath(), "stubcoder")
                val resultDir = Files.createTempDirectory(tempDir.toNioPath(), "stubcoder")

                val executorProcess = runExecutor(resultDir, workingDir)

                // use closes stdin after the write, so the child sees end of input once the whole
                // encoded test case is sent.
                executorProcess.outputStream.use {
                    it.flush()
                    it.write(encoder.encodeToByteArray(testCase))
                    it.flush()
                }

                // Kill the executor if it has not finished within the time limit
                executorProcess.waitFor(60, TimeUnit.SECONDS)
                // waitFor returns early if the child exits, or after 60 seconds otherwise; a child
                // still alive at that point is killed.
                if (executorProcess.isAlive) {
                    executorProcess.sendSigKill()
                }
                workingDir to resultDir
            }
        }

        val path = resultDir.resolve("result.bin")
        val result = try {
            // A child that was killed or failed before writing result.bin yields
            // RemoteExecutionResult.default instead of an error.
            if (Files.exists(path)) {
                val bytes = Files.readAllBytes(path)
                encoder.decodeFromByteArray<RemoteExecutionResult>(bytes)
            } else {
                RemoteExecutionResult.default
            }
        } finally {
            // Cleanup runs as a child of coroutineScope, so this call does not return until both
            // temp directories are deleted. It is launched even when decoding fails, and starts
            // atomically, so the exception below cannot cancel it before it runs.
            launch(Dispatchers.IO, start = CoroutineStart.ATOMIC) {
                workingDirectory.deleteRecursively()
                resultDir.deleteRecursively()
            }
        }

        if (result.exceptionStackTrace != null) {
            // lines() followed by joinToString normalizes the child's line endings to "\n".
            throw TestExecutionException(result.exceptionStackTrace.lines().joinToString("\n"))
        }

        // Only reached when no stack trace came back, so failed runs add nothing to the pool.
        saveInvocationData(result)
        result.runtimeData
    }

    /**
     * executeTest can run on several IO threads at once, so each shared pool collection is locked
     * on itself while it is appended to.
     */
    private fun saveInvocationData(result: RemoteExecutionResult) {
        val invokedMockMethods = result.invokedMethods
        // Only logs a warning; the empty list is still added, which changes nothing.
        if (invokedMockMethods.isEmpty()) {
            logger.warn("No invoked method got from the test execution.")
        }
        synchronized(MethodInvocationPool.invokedMethods) {
            MethodInvocationPool.invokedMethods.addAll(invokedMockMethods)
        }

        synchronized(MethodInvocationPool.literalsOnMockInvocation) {
            MethodInvocationPool.literalsOnMockInvocation.addAll(result.integralLiterals)
            MethodInvocationPool.literalsOnMockInvocation.addAll(result.floatingPointLiterals)
            MethodInvocationPool.literalsOnMockInvocation.addAll(result.stringLiterals)
        }
    }
}
