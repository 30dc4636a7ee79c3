package net.velrario.research.mockingp2.generation

import java.lang.reflect.Member
import java.lang.reflect.Modifier

/**
 * The array class whose elements are of [componentType].
 */
fun createArrayType(componentType: Class<*>): Class<*> = componentType.arrayType()

val Member.isStatic: Boolean
    get() = Modifier.isStatic(modifiers)

/**
 * Array and primitive classes always count as final here.
 */
val Class<*>.isFinal: Boolean
    get() = Modifier.isFinal(modifiers)
