package net.velrario.research.mockingp2.generation.cmd

/**
 * Fixed heading printed before the per-goal average lines.
 */
object AverageFitnessLabel : () -> Any? {
    override fun invoke(): Any? {
        return "Average fitness:"
    }
}
