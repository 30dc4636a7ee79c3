package net.velrario.research.mockingp2.generation.valuepool

import kotlin.sequences.SequenceScope

import net.velrario.research.mockingp2.generation.isStatic
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * Yield order is well-known APIs, then exact-return static factories on the class itself, then
 * test-related calls; only the middle group requires an exact raw name match.
 */
internal fun searchForMethodsBody(returnType: GenericType): suspend SequenceScope<GenericMethod>.() -> Unit = {
    APICallPool.wellKnownAPIs.forEach { if (returnType.isAssignableFrom(it.returnType, APICallPool.classLoader)) this.yield(it) }

    val jvmType = returnType.getJvmClass(APICallPool.classLoader)
    jvmType.methods
        .filter { it.isStatic && it.returnType.typeName == returnType.rawTypeName }
        .map { GenericMethod.parse(it) }
        .forEach { this.yield(it) }

    yieldAll(
        APICallPool.cutRelatedMethodCalls
            .filter { returnType.isAssignableFrom(it.returnType, APICallPool.classLoader) }
    )
}
