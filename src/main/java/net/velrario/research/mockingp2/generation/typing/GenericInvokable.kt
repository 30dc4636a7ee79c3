package net.velrario.research.mockingp2.generation.typing

interface GenericInvokable {
    /**
     * Parameter types in declaration order, for whatever can be invoked.
     */
    fun getParameterTypes(): List<GenericType>
}
