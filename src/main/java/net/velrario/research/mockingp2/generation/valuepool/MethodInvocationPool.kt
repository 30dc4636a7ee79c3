/*
 * Holds shared, process-wide pools: methods recorded as invoked, and literal values for mock
 * invocations. The method pool is filtered by a mock's type, and the literal pool supplies values
 * for a requested type. Both sets live in this singleton for the whole run.
 */
package net.velrario.research.mockingp2.generation.valuepool

import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType

object MethodInvocationPool {

    private val invokedMethodSet = mutableSetOf<GenericMethod>()
    /**
     * Returns the live set, so caller edits change the pool.
     */
    val invokedMethods: MutableSet<GenericMethod>
        get() = invokedMethodSet

    /**
     * Seeded with a long, a double and a string, so lookups start non-empty.
     */
    private val literalsSet = mutableSetOf<Any>(0L, 0.0, "")
    val literalsOnMockInvocation: MutableSet<Any>
        get() = literalsSet

    fun registerMethod(invokedMethod: GenericMethod) {
        invokedMethodSet += invokedMethod
    }

    fun grabInvokedMethods(mockObject: MockObject): List<GenericMethod> = synchronized(invokedMethodSet) {
        // Keeps only methods whose declaring type equals the mock's type, and returns them as a
        // new list.
        invokedMethodSet.filter { it.declaringType == mockObject.type }
    }

    fun addLiteral(value: Any) {
        insertToPool(value, false, literalsSet)
    }

    fun populateLiteral(type: GenericType): Any = synchronized(literalsSet) {
        populateLiteral(type, literalsSet)
    }

}
