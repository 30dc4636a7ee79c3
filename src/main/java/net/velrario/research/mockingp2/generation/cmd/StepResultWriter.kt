package net.velrario.research.mockingp2.generation.cmd

import kotlinx.coroutines.CoroutineScope

import net.velrario.research.mockingp2.generation.test.TestCase

import okio.Path

import kotlin.jvm.internal.Ref
import kotlin.time.Duration.Companion.nanoseconds

/**
 * Holds references rather than values, so the iteration number and time cost are read when the
 * coroutine runs. The time cost is held in nanoseconds.
 */
class StepResultWriter(
    private val command: GenerationCommand,
    private val path: Path,
    private val iter: Ref.IntRef,
    private val output: TestCase,
    private val timeCost: Ref.LongRef
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        command.writeStepResult(path, iter.element, output, timeCost.element.nanoseconds)
    }
}
