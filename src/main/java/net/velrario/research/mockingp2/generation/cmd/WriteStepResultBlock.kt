package net.velrario.research.mockingp2.generation.cmd

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.test.TestCase

import okio.Path
import okio.buffer

internal class WriteStepResultBlock(
    private val currentBest: TestCase,
    private val iteration: Int,
    private val timeCost: Duration,
    private val command: GenerationCommand,
    private val stepDir: Path,
) {

    /**
     * Returns the launched write job without waiting, so callers must join it before relying on
     * the files.
     */
    suspend operator fun CoroutineScope.invoke(): Job {
        val stepResult = GenerationResult.create(
            currentBest.clone() as TestCase,
            iteration,
            timeCost.inWholeSeconds
        )

        // apply prunes currentBest itself, so the full result has to be built from the clone
        // above, before this step; reordering would make both files pruned.
        val currentBestPruned = currentBest.apply {
            pruneUnusedStubs()
        }
        val stepResultPruned = GenerationResult.create(
            currentBestPruned,
            iteration,
            timeCost.inWholeSeconds
        )

        // Write both the full and the pruned result on the IO dispatcher
        return launch(Dispatchers.IO) {
            // Files are named by iteration, so rerunning an iteration into the same stepDir
            // overwrites both.
            command.fs.sink(stepDir / "$iteration.gen.yaml").buffer().use {
                it.writeUtf8(stepResult.toYamlString())
            }
            command.fs.sink(stepDir / "$iteration.pruned.yaml").buffer().use {
                it.writeUtf8(stepResultPruned.toYamlString())
            }
        }
    }

}
