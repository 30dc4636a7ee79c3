package net.velrario.research.mockingp2.generation.valuepool

import kotlin.sequences.SequenceScope

import net.velrario.research.mockingp2.generation.typing.GenericConstructor

/**
 * Well-known constructors are yielded before those tied to the code under test, so consumers see
 * them first.
 */
internal val searchForConstructorsBody: suspend SequenceScope<GenericConstructor>.() -> Unit = {
    yieldAll(APICallPool.wellKnownConstructors)
    yieldAll(APICallPool.cutRelatedConstructorCalls)
}
