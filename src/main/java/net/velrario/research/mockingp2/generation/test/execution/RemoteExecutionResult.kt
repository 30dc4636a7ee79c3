/*
 * Packages one test execution's outcome as a serializable record of runtime data, invoked methods,
 * literals seen on mock invocations and an optional stack trace. The factories snapshot the shared
 * MethodInvocationPool, so a result holds whatever the pool contains when they are called.
 */
package net.velrario.research.mockingp2.generation.test.execution

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.valuepool.MethodInvocationPool

@Serializable
data class RemoteExecutionResult(
    val runtimeData: RuntimeData,
    val invokedMethods: Set<GenericMethod>,
    val integralLiterals: Set<Long>,
    val floatingPointLiterals: Set<Double>,
    val stringLiterals: Set<String>,
    val exceptionStackTrace: String?
) {
    companion object {
        /**
         * Reads nothing from the pool: worst runtime data, empty sets and no trace.
         */
        val default = RemoteExecutionResult(
            RuntimeData.worst,
            emptySet(),
            emptySet(),
            emptySet(),
            emptySet(),
            null
        )

        /**
         * Literals are split by runtime type, so a literal that is not Long, Double or String (an
         * Int, say) lands in no set.
         */
        fun create(runtimeData: RuntimeData) = RemoteExecutionResult (
            runtimeData,
            MethodInvocationPool.invokedMethods.toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<Long>().toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<Double>().toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<String>().toSet(),
            null
        )

        /**
         * A failed run still reports the methods and literals it reached, paired with worst
         * runtime data.
         */
        fun createExceptional(exceptionStackTrace: String) = RemoteExecutionResult (
            RuntimeData.worst,
            MethodInvocationPool.invokedMethods.toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<Long>().toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<Double>().toSet(),
            MethodInvocationPool.literalsOnMockInvocation.filterIsInstance<String>().toSet(),
            exceptionStackTrace
        )
    }
}
