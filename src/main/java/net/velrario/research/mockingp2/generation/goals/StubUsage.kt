/*
 * Rewards a test case for how many distinct stub reactions on root mock objects were actually used
 * at runtime.
 */
package net.velrario.research.mockingp2.generation.goals

import net.velrario.research.mockingp2.generation.ga.OptimizationGoal
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.statements.StubStatement
import net.velrario.research.mockingp2.generation.test.variables.RootMockObject
import kotlin.math.tanh

object StubUsage : OptimizationGoal<TestCase> {
    override fun evaluate(chromosome: TestCase): Double {
        if (chromosome.stubStatements.isEmpty())
            return 0.0

        // Only StubStatement entries whose call matcher targets a RootMockObject count, and their
        // reaction ids are deduplicated before matching the used set.
        val reactions = chromosome.stubStatements
            .filterIsInstance<StubStatement>()
            .filter { it.callMatcher.mockObject is RootMockObject }
            .flatMap { it.reactions }

        val count = reactions
            .map { it.uniqueId }
            .toSet()
            .intersect(chromosome.runtimeData.usedReactions)
            .size
        
        // The tanh saturates toward 1: one used reaction gives about 0.10, and ten give about
        // 0.76.
        return tanh(count / 10.0)
    }
}
