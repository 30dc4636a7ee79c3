/*
 * Tests the batch-generation command, run through SampleBench.run on a two-row task list, by
 * reading what it logs and what it writes under the output root. The row starting with '#' must
 * produce no output directory, while demo:cart gets a generation.log and step files. A task that
 * already has a generation.log must be skipped and its log left untouched. The batch helper
 * captures everything the run prints by swapping System.out only for the length of the call.
 */
package net.velrario.research.mockingp2.generation.cmd

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.velrario.research.mockingp2.SampleBench
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class BatchGenerationTest {
    /**
     * The benchmark directory is taken as the grandparent of the instrumented sample entry.
     */
    private val bench: Path = SampleBench.instrumentedEntry.parent.parent
    private val tasks = SampleBench.idList("1,demo,cart", "#2,demo,other")

    /** Runs batch-generation through the start and returns what it logged. */
    private fun batch(out: Path): String {
        val log = ByteArrayOutputStream()
        val stdout = System.out
        // Autoflush is on, so every println reaches the buffer before it is read.
        System.setOut(PrintStream(log, true))
        try {
            SampleBench.run(
                "batch-generation", "--benchmark-dir", bench.toString(), "--tasks-csv", tasks.toString(),
                "--output-root", out.toString(), "--nsga2", "--population-size", "2", "--max-generations", "0",
                "--batch-size", "1", "--worker-for-each-task", "1", "--random-seed", "5",
            )
        } finally {
            // Restoring in finally means a run that throws does not leave later tests printing
            // into this buffer.
            System.setOut(stdout)
        }
        return log.toString()
    }

    @Test
    fun `batch-generation runs mock-gen for each task that is not commented out`() {
        val out = createTempDirectory("batch")
        val logged = batch(out)

        assertTrue(logged.contains("[1/1] Generation processes finished for demo:cart"), logged)
        val generationLog = out.resolve("demo/cart/generation.log").readText()
        assertTrue(generationLog.contains("Starting generation"), generationLog)
        // Even with --max-generations 0, a step file for generation 0 must be written.
        assertTrue(out.resolve("demo/cart/stepLogs/0.gen.yaml").exists())
        assertFalse(out.resolve("demo/other").exists())
    }

    @Test
    fun `a task whose generation log exists is skipped`() {
        val out = createTempDirectory("batch")
        val generationLog = out.resolve("demo/cart").createDirectories().resolve("generation.log")
        generationLog.writeText("earlier run\n")

        val logged = batch(out)

        assertTrue(logged.contains("Skipping demo:cart"), logged)
        assertEquals("earlier run\n", generationLog.readText())
        // A skipped task must not start a search, so no step logs appear.
        assertFalse(out.resolve("demo/cart/stepLogs").exists())
    }
}
