/*
 * Holds one evaluation result as read-only values: experiment metadata, counts, a success flag,
 * generated code and elapsed seconds.
 */
package net.velrario.research.mockingp2.eval

/**
 * As a data class, equals, hashCode and copy use all eleven constructor properties.
 */
data class ResultEntry(
    val metaData: ExperimentResultMetaData,
    val mockObjects: Int,
    val assertions: Int,
    val generationsTaken: Int,
    val stubCodeSize: Int,
    val devStubCodeSize: Int,
    val isSuccess: Boolean,
    val passedAssertions: Int,
    val generatedCode: String,
    val timeCostInSeconds: Long,
    val complexTypeCount: Int
)
