/*
 * Records the outcome of one test-generation run as a serializable value and renders it as YAML.
 * The companion's create fills it from a TestCase plus the caller's iteration count and elapsed
 * seconds.
 */
package net.velrario.research.mockingp2.generation

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.statements.Statement

@Serializable
data class GenerationResult(
    val testClassName: String,
    val testCaseName: String,
    val setupStatements: List<Statement>,
    val generatedCode: String,
    val iterations: Int,
    val timeCostInSeconds: Long,
    val assertionsPassed: Set<Int>,
) {
    fun toYamlString(): String {
        // Encoding relies on the plugin-generated serializer, so every field type, including
        // Statement, must itself be serializable.
        return Yaml.default.encodeToString(this)
    }

    companion object {
        /**
         * generateCode() runs once here, so later changes to testCase never alter generatedCode.
         */
        fun create(testCase: TestCase, iterations: Int, timeCostInSeconds: Long): GenerationResult {
            return GenerationResult(
                testCase.testClassName,
                testCase.testMethodName,
                testCase.stubStatements,
                testCase.generateCode(),
                iterations,
                timeCostInSeconds,
                testCase.runtimeData.executedAssertions,
            )
        }
    }
}
