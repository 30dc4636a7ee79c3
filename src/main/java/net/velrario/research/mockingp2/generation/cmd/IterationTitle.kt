package net.velrario.research.mockingp2.generation.cmd

import kotlin.jvm.internal.Ref

/**
 * Reads the counter at call time, so the title shows the current generation, not the one at
 * construction.
 */
class IterationTitle(private val iter: Ref.IntRef) : () -> Any? {
    override fun invoke(): Any? {
        return "===== Generation #${iter.element} ====="
    }
}
