/*
 * Builds one evaluation row per benchmark test case by joining the benchmark's info.yml and
 * metadata.yml, the developer's Java test source, and the generation output, each found under
 * project/testCaseId in its root. A final result.yml is preferred. Without it, the newest pruned
 * step log stands in, so unfinished runs still report iterations and passed assertions. Fields
 * that only result.yml supplies fall back to -1 or an empty string.
 */
package net.velrario.research.mockingp2.eval

import com.charleskorn.kaml.Yaml
import kotlinx.serialization.decodeFromString
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry
import net.velrario.research.mockingp2.benchmark.extractDevStubCode
import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.TestCaseMetadata
import net.velrario.research.mockingp2.generation.test.statements.DefinitionStatement
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText

data class ExperimentResultMetaData(
    val id: String,
    val project: String,
    val testCaseId: String
) {
    // Obtain result entry; fields that have no result yet are -1 or empty
    fun readResultOrNull(benchmarkDir: Path, resultDir: Path): ResultEntry? {
        // Both benchmark YAML files are read unconditionally, so a missing one throws instead of
        // producing a partial entry.
        val testInfo = Yaml.default.decodeFromString<BenchmarkEntry>(
            benchmarkDir.resolve(project).resolve(testCaseId).resolve("info.yml").readText()
        )

        val metaData = Yaml.default.decodeFromString<TestCaseMetadata>(
            benchmarkDir.resolve(project).resolve(testCaseId).resolve("metadata.yml").readText()
        )

        val resultPath = resultDir.resolve(project).resolve(testCaseId).resolve("result.yml")
        val generationResult = if (resultPath.exists()) {
            Yaml.default.decodeFromString<GenerationResult>(resultPath.readText())
        } else {
            null
        }

        val stepLogDir = resultDir.resolve(project).resolve(testCaseId).resolve("stepLogs")

        val lastGeneration = generationResult ?: if (stepLogDir.exists()) {
            findLastGeneration(stepLogDir)
        } else {
            null
        }

        // Maps the qualified test class to its source path, e.g. a.b.FooTest becomes
        // a/b/FooTest.java under src/test/java.
        val testFileName = testInfo.testClass.replace(".", "/") + ".java"
        val devTestScript = benchmarkDir.resolve(project).resolve(testCaseId)
            .resolve("src").resolve("test").resolve("java").resolve(testFileName)
            .readText()
        val devStubCode = devTestScript.extractDevStubCode()
        // Lines holding only whitespace still count; only truly empty lines are dropped.
        val devStubCodeLines = devStubCode.lines().count { it.isNotEmpty() }

        // Iterations are reported minus one, so 3 iterations yield 2; the generated code is
        // trimmed first, so blank lines at either end are not counted.
        return ResultEntry(
            this,
            metaData.rootMockObjects.size,
            metaData.assertionCount,
            lastGeneration?.let { it.iterations - 1 } ?: -1,
            generationResult?.generatedCode?.trim()?.lines()?.size ?: -1,
            devStubCodeLines,
            generationResult != null,
            lastGeneration?.assertionsPassed?.size ?: -1,
            generationResult?.setupStatements?.let {
                TestCase.generateCode(it)
            } ?: "",
            generationResult?.timeCostInSeconds ?: -1,
            generationResult?.setupStatements?.filterIsInstance<DefinitionStatement>()
                ?.count { !it.variable.type.isLiteralTypes() } ?: -1
        )
    }

    /**
     * Takes the step log with the highest numeric prefix, compared as integers so 10.pruned.yaml
     * beats 9.pruned.yaml; an empty directory gives null, and a non-integer prefix makes toInt
     * throw.
     */
    private fun findLastGeneration(stepLogDir: Path): GenerationResult? {
        val lastGenLog = stepLogDir.listDirectoryEntries("*.pruned.yaml").toList()
            .maxByOrNull { p -> p.name.replace(".pruned.yaml", "").toInt() }
        return lastGenLog?.readText()?.let {
            Yaml.default.decodeFromString<GenerationResult?>(it)
        }
    }
}
