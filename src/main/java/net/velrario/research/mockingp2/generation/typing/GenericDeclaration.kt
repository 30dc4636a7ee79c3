/*
 * Contract for declarations whose generic types can be substituted; the self-type T makes
 * materialize return the implementing type.
 */
package net.velrario.research.mockingp2.generation.typing

interface GenericDeclaration<T : GenericDeclaration<T>> {
    val typeParameters: List<GenericType>

    fun isMaterialized(): Boolean
    fun materialize(typeMapping: Map<GenericType, GenericType>): T
}
