/*
 * Tests the evaluation commands that turn benchmark entries into CSV or table output. run-mutation
 * runs PIT for the dev and generated tests, parse-mutation-result counts mutants from existing PIT
 * reports, and parse-eval-data summarises the result.yml files of several repeated generation
 * runs. Each command writes to a fresh output file, which the run helper reads back. Reports and
 * results are written by hand, so the expected counts can be traced from the inputs.
 */
package net.velrario.research.mockingp2.eval

import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import net.velrario.research.mockingp2.SampleBench
import net.velrario.research.mockingp2.generation.GenerationResult
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MutationEvalTest {
    /**
     * These are PIT rows for mutant M<n> of Cart.total, killed by the dev test or surviving, with
     * %d filled in as the mutant number.
     */
    private val killed = "Cart.java,demo.Cart,M%d,total,12,KILLED,demo.CartTest.total(demo.CartTest)"
    private val survived = "Cart.java,demo.Cart,M%d,total,12,SURVIVED,none"

    /** A sample copy whose entries (demo/cart and the given copies of it) have a metadata.yml. */
    private fun benchWithMetadata(vararg copies: String): Path = SampleBench.copy().also { bench ->
        SampleBench.instrumentedEntry.resolve("metadata.yml").copyTo(bench.resolve("demo/cart/metadata.yml"))
        // Each copy duplicates demo/cart, metadata and libs included, under demo/<name>, but
        // SampleBench.results gives it no result.
        copies.forEach { bench.resolve("demo/cart").toFile().copyRecursively(bench.resolve("demo/$it").toFile()) }
    }

    /** Writes `<entry>/pi-test-reports/<kind>/<folder>/mutations.csv` with [lines], each ending in a newline. */
    private fun report(entry: Path, kind: String, folder: String, vararg lines: String) =
        entry.resolve("pi-test-reports/$kind/$folder").createDirectories().resolve("mutations.csv")
            .writeText(lines.joinToString("") { "$it\n" })

    /**
     * The GenerationResult has no statements, so only code, iterations and seconds vary between
     * runs.
     */
    private fun result(repetition: Path, code: String, iterations: Int, seconds: Long) =
        repetition.resolve("demo/cart").createDirectories().resolve("result.yml")
            .writeText(GenerationResult("demo.CartTest", "total", emptyList(), code, iterations, seconds, setOf(1)).toYamlString())

    private fun run(command: String, bench: Path, ids: Path, vararg args: String): String {
        val output = createTempDirectory("out").resolve("out")
        SampleBench.run(command, "--benchmark-dir", bench.toString(), "--id-list", ids.toString(), "--output", output.toString(), *args)
        return output.readText()
    }

    @Test
    fun `run-mutation runs PIT for both tests and writes one row per id in numeric order`() {
        val bench = benchWithMetadata("without-result")
        val results = SampleBench.results()
        val cart = SampleBench.idList("1,demo,cart")
        SampleBench.run("compile-dev-test", "--benchmark-dir", bench.toString(), "--id-list", cart.toString())
        SampleBench.run("compile-gen-code", "--benchmark-dir", bench.toString(), "--results-dir", results.toString(), "--id-list", cart.toString())

        // Rows follow the ids in numeric order, 9 before 10, so the entry without result gives the
        // empty first row.
        val csv = run(
            "run-mutation", bench, SampleBench.idList("10,demo,cart", "9,demo,without-result"),
            "--results-dir", results.toString(), "--pit", Path("target/pit").absolutePathString(),
        )

        // 4 mutants of Cart.total; the boundary mutant of `price < 0` survives both tests.
        assertEquals(",,,,,,\n2,12,3,4,3,3,3\n", csv)
        for (kind in listOf("dev-test", "gen-test")) {
            val folder = bench.resolve("demo/cart/pi-test-reports/$kind").listDirectoryEntries().single()
            // Each kind has exactly one report folder, named with twelve digits.
            assertTrue(folder.name.matches(Regex("\\d{12}")), folder.name)
        }
    }

    @Test
    fun `parse-mutation-result counts the mutants of the newest report folder and leaves entries without reports empty`() {
        val bench = createTempDirectory("bench")
        val cart = bench.resolve("demo/cart")
        report(cart, "dev-test", "9", killed.format(1))
        // Folder 10 counts as newer than folder 9, so its three mutants are the ones counted for
        // the dev test.
        report(cart, "dev-test", "10", killed.format(1), killed.format(2), survived.format(3))
        // The generated test's report names the test that killed mutant 1 otherwise; it still
        // counts as killed by both.
        val killedOtherwise = killed.format(1).replace("total(demo.CartTest)", "[engine:junit-vintage]/[test:total(demo.CartTest)]")
        report(cart, "gen-test", "202401011200", killedOtherwise, survived.format(2), killed.format(4))
        report(bench.resolve("demo/dev-only"), "dev-test", "1", killed.format(1))

        val csv = run("parse-mutation-result", bench, SampleBench.idList("1,demo,cart", "2,demo,dev-only", "3,demo,no-reports"))

        // The dev test kills M1 and M2 of three, the generated test kills M1 and M4, and only M1
        // is killed by both. dev-only has no generated report and no-reports has no report at all,
        // so their rows stay empty.
        assertEquals("3,2,1,2\n,,,\n,,,\n", csv)
    }

    @Test
    fun `parse-eval-data gives the success count and the median run's columns, or dashes`() {
        val bench = benchWithMetadata("never-solved")
        val all = createTempDirectory("all")
        result(all.resolve("output-1"), "a();", iterations = 3, seconds = 10)
        result(all.resolve("output-2"), "a();\nb();\nc();", iterations = 9, seconds = 20)
        result(all.resolve("output-3"), "a();\nb();", iterations = 5, seconds = 30)
        // This run folder has no result.yml, so only three of the four runs count as successful.
        all.resolve("output-4").createDirectories()

        // Table cells are separated by &, and the text after the last & is dropped before
        // comparing.
        val table = run("parse-eval-data", bench, SampleBench.idList("1,demo,cart", "2,demo,never-solved"), "--all-results-dir", all.toString())

        // The median by generations is output-3's run: its seconds (30), not the median seconds (20).
        assertEquals(listOf(listOf("3", "4", "30", "2", "0"), listOf("0", "-", "-", "-", "-")),
            table.lines().filter { it.isNotBlank() }.map { row -> row.split("&").map { it.trim() }.dropLast(1) })
    }
}
