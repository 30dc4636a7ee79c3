package net.velrario.research.mockingp2.generation.test

import net.velrario.research.mockingp2.generation.test.stubbing.reactions.MockReaction

private class UnusedReactionFilter(private val usedReactions: Set<Int>): (MockReaction) -> Boolean {
    override fun invoke(it: MockReaction): Boolean {
        // Keeps a reaction only when its uniqueId is absent from usedReactions; an empty set keeps
        // every reaction.
        return it.uniqueId !in usedReactions
    }

}
