package net.velrario.research.mockingp2.generation.test.execution.callback

import net.velrario.research.mockingp2.generation.DistanceMeasurement
import net.velrario.research.mockingp2.generation.test.execution.executors.LocalTestExecutor

/**
 * This object contains functions that will be called through the ASM API code that is
 * inserted in the test cases to retrieve execution data.
 */
object ExecutorCallback {

    /**
     * Kept as a val so inserted code can read one fixed owner name when emitting calls into this
     * object: the internal name with slashes, the form bytecode method-call instructions use to
     * refer to this object as their owner.
     */
    val classDescriptor: String = ExecutorCallback::class.java.name.replace(".", "/")

    /**
     * Register a mock object
     */
    @JvmStatic
    fun registerMock(mockObject: Any, varName: String) {
        // Every callback forwards to LocalTestExecutor, so these calls only make sense while that
        // executor's state is set up for the running test.
        LocalTestExecutor.registerMockObject(mockObject, varName)
    }

    /**
     * Register a variable
     */
    @JvmStatic
    fun registerVariable(value: Any?, varName: String) {
        LocalTestExecutor.registerVariable(value, varName)
    }

    /**
     * Trigger the test case to execute the setup statements
     */
    @JvmStatic
    fun setupMocks() {
        LocalTestExecutor.executeSetupStatements()
    }

    /**
     * Report the execution of the given instruction ID for the current invocation
     * This is used to report whether exercise statements are previously executed or not
     */
    @JvmStatic
    fun reportExercise(exerciseInsnId: Int) {
        // Distinct from reportAssertion: exercise instructions and assertions are tracked in
        // separate coverage records.
        LocalTestExecutor.executionEnvironment.exerciseCoverage.reportExecuted(exerciseInsnId)
    }

    /**
     * Report the execution of an assertion or a post-assert statement
     */
    @JvmStatic
    fun reportAssertion(assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionCoverage.reportAssertion(assertionId)
    }

    /**
     * Report the distance between two bytes for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Byte, actual: Byte, assertionId: Int) {
        // Byte, float, int, long and short pairs all go to measureNumber; only chars get
        // measureChar.
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two chars for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Char, actual: Char, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureChar(expected, actual))
    }

    /**
     * Report the distance between two doubles for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Double, actual: Double, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two floats for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Float, actual: Float, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two integers for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Int, actual: Int, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two longs for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Long, actual: Long, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two shorts for a comparison
     */
    @JvmStatic
    fun reportDistance(expected: Short, actual: Short, assertionId: Int) {
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, DistanceMeasurement.measureNumber(expected, actual))
    }

    /**
     * Report the distance between two objects for a comparison, using a string distance when both are strings
     */
    @JvmStatic
    fun reportDistance(expected: Any?, actual: Any?, assertionId: Int) {
        // Only a pair of strings gets the string distance; a string compared with a non-string or
        // with null falls back to the object distance.
        val distance = if (expected is String && actual is String) DistanceMeasurement.measureString(expected, actual) else DistanceMeasurement.measureObject(expected, actual)
        LocalTestExecutor.executionEnvironment.assertionDistance.addDistance(assertionId, distance)
    }

}
