/*
 * Holds the serializable metadata for one test case: its test and target classes, instruction and
 * assertion counts, named mock and captured-variable types, and the exception names passed to
 * assertThrows.
 */
package net.velrario.research.mockingp2.generation.test

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * The kotlinx.serialization plugin generates the serializer, so GenericType, used as the value
 * type of both maps, must itself be serializable.
 */
@Serializable
data class TestCaseMetadata(
    val testClass: String,
    val testMethod: String,
    val classUnderTest: String,
    val exerciseInstructionCount: Int,
    val assertionCount: Int,
    val assertEqualsCount: Int,
    val rootMockObjects: Map<String, GenericType>,
    val capturedVariables: Map<String, GenericType>,
    val assertThrowsExceptions: Set<String>,
)
