package net.velrario.research.mockingp2.generation.test

/**
 * Implementers expose an integer id; UnusedReactionFilter tests reactions against a set of these
 * ids.
 */
interface Identifiable {
    val uniqueId: Int
}
