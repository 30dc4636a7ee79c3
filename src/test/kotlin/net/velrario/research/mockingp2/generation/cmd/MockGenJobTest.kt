/*
 * Tests two stages on the instrumented sample entry. The first decodes the metadata.yml already
 * stored in the entry and checks the test, the class under test, the mock and the compiled classes
 * recorded there. The second runs mock-gen with NSGA-II and a fixed seed, then decodes its YAML
 * result and looks for the step files it wrote.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.charleskorn.kaml.Yaml
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlinx.serialization.decodeFromString
import net.velrario.research.mockingp2.SampleBench
import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.test.TestCaseMetadata
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MockGenJobTest {
    @Test
    fun `instrument-benchmark writes the metadata and the instrumented test class`() {
        val entry = SampleBench.instrumentedEntry
        val metadata = Yaml.default.decodeFromString<TestCaseMetadata>(entry.resolve("metadata.yml").readText())

        assertEquals("demo.CartTest", metadata.testClass)
        assertEquals("total", metadata.testMethod)
        assertEquals("demo.Cart", metadata.classUnderTest)
        assertEquals(1, metadata.assertionCount)
        // Root mocks are keyed by variable name; "prices" must map to the PriceService type.
        assertEquals("demo.PriceService", metadata.rootMockObjects.getValue("prices").rawTypeName)
        assertTrue(metadata.exerciseInstructionCount > 0)
        assertTrue(entry.resolve("target/instrumented-test-classes/demo/CartTest.class").exists())
        assertTrue(entry.resolve("target/classes/demo/Cart.class").exists())
    }

    @Test
    fun `mock-gen finds a stubbing that makes the assertion pass`() {
        val entry = SampleBench.instrumentedEntry
        val out = createTempDirectory("mock-gen")
        val result = out.resolve("result.yml")

        // Random seed 7 fixes the search; it gets up to 100 generations with 6 individuals each.
        SampleBench.run(
            "mock-gen", "--input", entry.toString(), "--output", result.toString(), "--nsga2",
            "--population-size", "6", "--max-generations", "100", "--random-seed", "7",
            "--step-output-dir", out.resolve("steps").toString(),
        )

        val generated = Yaml.default.decodeFromString<GenerationResult>(result.readText())
        assertEquals(setOf(1), generated.assertionsPassed)
        assertTrue(generated.generatedCode.contains(".when(prices).priceOf("), generated.generatedCode)
        assertTrue(generated.generatedCode.contains(" = 1;"), generated.generatedCode)
        // With --step-output-dir set, step 0 must leave both a generated file and a pruned file.
        assertTrue(out.resolve("steps/0.gen.yaml").exists() && out.resolve("steps/0.pruned.yaml").exists())
    }
}
