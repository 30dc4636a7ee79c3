/*
 * Records one mock call as a method and its argument array, comparing and hashing the array by
 * contents so that equal calls match in sets and maps.
 */
package net.velrario.research.mockingp2.generation.test.execution

import java.lang.reflect.Method

data class MockInvocationInfo(
	val method: Method, val arguments: Array<@JvmWildcard Any?>
) {
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (javaClass != other?.javaClass) return false

		other as MockInvocationInfo

		if (method != other.method) return false
		if (!arguments.contentEquals(other.arguments)) return false

		return true
	}

	override fun hashCode(): Int {
		var result = method.hashCode()
		result = 31 * result + arguments.contentHashCode()
		return result
	}
}
