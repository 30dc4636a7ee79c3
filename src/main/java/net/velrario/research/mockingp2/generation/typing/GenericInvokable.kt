/*
 * Exposes the generic parameter types of anything that can be invoked.
 */
package net.velrario.research.mockingp2.generation.typing

interface GenericInvokable {
    val parameterTypes: List<GenericType>
}
