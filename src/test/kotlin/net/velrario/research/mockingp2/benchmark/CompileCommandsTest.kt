/*
 * Runs the compile commands on fresh copies of the sample benchmark and checks the results on
 * disk, then runs the compiled CartTest with JUnit 4 in a child JVM. compile-dev-test turns on the
 * entry's commented stubbing. compile-gen-code needs the entry's metadata.yml, which
 * benchWithMetadata copies from the shared instrumented entry, and puts a results folder's
 * generated stubbing between the dev-stub markers. The last test calls extractDevStubCode directly
 * on strings.
 */
package net.velrario.research.mockingp2.benchmark

import java.io.File
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.exists
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.velrario.research.mockingp2.SampleBench
import net.velrario.research.mockingp2.utils.ProcessExecutionException
import net.velrario.research.mockingp2.utils.sys.JvmUtils
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class CompileCommandsTest {
    /** A sample copy whose entry has the metadata.yml that instrument-benchmark writes. */
    private fun benchWithMetadata(): Path = SampleBench.copy().also {
        // instrumentedEntry is lazy on a shared object, so instrument-benchmark runs at most once
        // for every test here while each test still edits its own copy.
        SampleBench.instrumentedEntry.resolve("metadata.yml").copyTo(it.resolve("demo/cart/metadata.yml"))
    }

    /** Runs demo.CartTest from `target/<kind>-classes` with JUnit 4 and fails the test unless it passes. */
    private fun assertCartTestPasses(entry: Path, kind: String) {
        val classPath = listOf("target/$kind-classes", "target/classes", "libs/*").joinToString(File.pathSeparator)
        val process = ProcessBuilder(JvmUtils.findJavaExecutable().toString(), "-cp", classPath, "org.junit.runner.JUnitCore", "demo.CartTest")
            .directory(entry.toFile()).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        // The output is read to its end before waitFor, so the child can't block on a full pipe.
        // The exit code is 0 only when every JUnit test passed, and the merged output becomes the
        // failure message.
        assertEquals(0, process.waitFor(), output)
    }

    private fun compileGenCode(bench: Path, results: Path) = SampleBench.run(
        "compile-gen-code", "--benchmark-dir", bench.toString(), "--results-dir", results.toString(),
        "--id-list", SampleBench.idList("1,demo,cart").toString(),
    )

    @Test
    fun `compile-dev-test compiles the entry and its test with the stubbing on, leaving out a # row`() {
        val bench = SampleBench.copy()
        val entry = bench.resolve("demo/cart")

        // The second row starts with # and names demo/missing, which the copy does not have.
        SampleBench.run(
            "compile-dev-test", "--benchmark-dir", bench.toString(),
            "--id-list", SampleBench.idList("1,demo,cart", "#2,demo,missing").toString(), "--parallel", "1",
        )

        assertTrue(entry.resolve("target/classes/demo/Cart.class").exists())
        assertTrue(entry.resolve("target/test-classes/demo/CartTest.class").exists())
        // Passing needs the dev-stub line compiled in, because an unstubbed Mockito int call
        // returns 0 and 0 + 41 is not 42.
        assertCartTestPasses(entry, "dev-test")
    }

    @Test
    fun `compile-gen-code puts the generated code between the markers and compiles it`() {
        val bench = benchWithMetadata()
        val entry = bench.resolve("demo/cart")

        compileGenCode(bench, SampleBench.results())

        val source = entry.resolve("src/gen-test/demo/CartTest.java").readText()
        assertTrue(source.contains("import static org.mockito.Mockito.*;"), source)
        // The statements from SampleBench.results must sit directly before the end marker, with
        // the stub in doReturn form on the mock named prices.
        assertTrue(source.contains("int var0 = 1;\n        java.lang.String var1 = \"apple\";\n        doReturn(var0).when(prices).priceOf(eq(var1));\n        // dev-stub-end"), source)
        assertCartTestPasses(entry, "gen-test")
    }

    @Test
    fun `compile-gen-code clears an entry without result and surfaces javac's errors`() {
        val bench = benchWithMetadata()
        val entry = bench.resolve("demo/cart")
        // These are leftovers of an earlier run, which compile-gen-code must remove when the
        // results folder has no result for the entry.
        val staleSource = entry.resolve("src/gen-test/demo").createDirectories().resolve("CartTest.java").apply { writeText("stale") }
        val staleClasses = entry.resolve("target/gen-test-classes/demo").createDirectories()

        compileGenCode(bench, createTempDirectory("no-results"))

        assertFalse(staleSource.exists() || staleClasses.exists())
        // Nothing is compiled for such an entry, not even its main classes.
        assertFalse(entry.resolve("target/classes").exists())

        // A stub on a mock named unknownMock refers to a variable the test lacks, so javac fails
        // and its stderr reaches the caller inside ProcessExecutionException.
        val error = assertThrows<ProcessExecutionException> {
            compileGenCode(bench, SampleBench.results(mock = "unknownMock"))
        }
        assertTrue(error.stdErr.contains("cannot find symbol") && error.stdErr.contains("unknownMock"), error.stdErr)
    }

    @Test
    fun `extractDevStubCode returns the marked lines without their comment slashes`() {
        val sample = Path.of("src/test/data/bench/demo/cart/src/test/java/demo/CartTest.java").readText()
        // The sample's one marked line comes back without its indentation and comment slashes.
        assertEquals("Mockito.when(prices.priceOf(\"apple\")).thenReturn(1);", sample.extractDevStubCode())

        val twoLines = "void t() {\n  // dev-stub-begin\n  //a();\n  // b(1);\n  // dev-stub-end\n  c();\n}"
        // Slashes are stripped with or without a following space, the lines are joined by
        // newlines, and code after the end marker is left out.
        assertEquals("a();\nb(1);", twoLines.extractDevStubCode())
        // Without markers the result is an empty string, even when the text has commented code.
        assertEquals("", "void t() {\n  // a();\n}".extractDevStubCode())
    }
}
