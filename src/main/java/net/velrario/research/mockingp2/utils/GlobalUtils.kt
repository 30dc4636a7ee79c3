/*
 * The worker count is three quarters of the processors, clamped to 1..16; for example, 8 cores
 * give 6.
 */
package net.velrario.research.mockingp2.utils

object GlobalUtils {
    val DEFAULT_WORKERS = ((Runtime.getRuntime().availableProcessors() / 4.0 * 3.0).toInt())
        .coerceAtLeast(1)
        .coerceAtMost(16)
}
