/*
 * Serializable record of one run's results: a coverage value, two sets of integer IDs, and per-key
 * distance values.
 */
package net.velrario.research.mockingp2.generation.test.execution

import kotlinx.serialization.Serializable

@Serializable
@Suppress("kotlin:S6218")
data class RuntimeData(
    val exerciseCoverage: Double,
    val usedReactions: Set<Int>,
    val executedAssertions: Set<Int>,
    val distances: Map<Int, Double>,
) {
    companion object {
        /**
         * Zero coverage and empty sets, but one entry mapping key 1 to distance 1.0.
         */
        val worst = RuntimeData(0.0, setOf(), setOf(), mapOf(1 to 1.0))
    }
}
