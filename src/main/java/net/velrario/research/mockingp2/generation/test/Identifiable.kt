package net.velrario.research.mockingp2.generation.test

/**
 * Implementers expose an integer id; pruning keeps only the reactions whose ids a run reports as
 * used.
 */
interface Identifiable {
    val uniqueId: Int
}
