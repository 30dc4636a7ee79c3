package net.velrario.research.mockingp2.generation.valuepool

import net.velrario.research.mockingp2.generation.typing.GenericConstructor
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * Matches when the constructor's declaring type can be assigned to the requested type, so subtype
 * constructors qualify.
 */
internal fun constructorReturnFilter(returnType: GenericType): (GenericConstructor) -> Boolean = { constructor ->
    returnType.isAssignableFrom(constructor.declaringType, APICallPool.classLoader)
}
