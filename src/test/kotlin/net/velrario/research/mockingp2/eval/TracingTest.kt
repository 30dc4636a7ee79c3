/*
 * Tests tracing-instrumentation and trace-distance on the sample entry and on hand-written trace
 * files. The lazily built traced copy runs the compile, instrument and tracing commands once, in
 * the order they depend on, and the tests that only read it share it. traceDistance runs the
 * command, which writes output/dist.csv under the working directory, and restores whatever was
 * there before. trace and onThread build trace files from 8-byte thread and instruction records,
 * so expected distances can be worked out by hand.
 */
package net.velrario.research.mockingp2.eval

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.readBytes
import kotlin.io.path.readLines
import kotlin.io.path.writeBytes
import net.velrario.research.mockingp2.SampleBench
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TracingTest {
    companion object {
        /**
         * These are the column names of the header line that trace-distance writes first.
         */
        const val HEADER = "ID, DEV_TRACE, DIST, GEN_TRACE, DEV_COV, COV_BOTH, GEN_COV"

        /** A copy of the sample with dev and generated test compiled, after tracing-instrumentation. */
        val traced: Pair<Path, Path> by lazy {
            val bench = SampleBench.copy()
            val ids = SampleBench.idList("1,demo,cart")
            val dir = "--benchmark-dir"
            SampleBench.run("compile-dev-test", dir, "$bench", "--id-list", "$ids")
            // compile-gen-code reads the metadata.yml that instrument-benchmark writes.
            SampleBench.run("instrument-benchmark", "--input-dir", "${bench.resolve("demo/cart")}")
            SampleBench.run("compile-gen-code", dir, "$bench", "--results-dir", "${SampleBench.results()}", "--id-list", "$ids")
            SampleBench.run("tracing-instrumentation", dir, "$bench", "--id-list", "$ids")
            bench to ids
        }

        /**
         * Runs trace-distance, which writes ./output/dist.csv in the working directory (the project
         * root), and returns that file's lines; the folder is left as it was found.
         */
        fun traceDistance(bench: Path, ids: Path): List<String> {
            val out = Path("output")
            val csv = out.resolve("dist.csv")
            // These are saved so the finally block removes output only if this call created it,
            // and puts back a dist.csv that was already there.
            val createdOut = !out.exists()
            val saved = if (csv.exists()) csv.readBytes() else null
            out.createDirectories()
            try {
                SampleBench.run("trace-distance", "--benchmark-dir", "$bench", "--id-list", "$ids")
                return csv.readLines()
            } finally {
                if (saved != null) csv.writeBytes(saved) else csv.deleteIfExists()
                if (createdOut) out.deleteIfExists()
            }
        }

        /** A trace file's bytes: big-endian (thread id, instruction id) pairs. */
        fun trace(vararg pairs: Pair<Int, Int>): ByteArray = ByteArrayOutputStream().also { bytes ->
            DataOutputStream(bytes).use { out -> pairs.forEach { out.writeInt(it.first); out.writeInt(it.second) } }
        }.toByteArray()

        /**
         * Every id is paired with one thread, so onThread(13, 1, 2) gives (13, 1) and (13, 2).
         */
        fun onThread(thread: Int, vararg ids: Int) = ids.map { thread to it }.toTypedArray()
    }

    @Test
    fun `tracing-instrumentation traces the dev and the generated test`() {
        val entry = traced.first.resolve("demo/cart")

        assertTrue(entry.resolve("target/traced-classes/demo/Cart.class").exists())
        for (kind in listOf("dev-test", "gen-test")) {
            val size = entry.resolve("$kind.traces").fileSize()
            // Each record is two 4-byte ints, so a complete trace is a non-empty multiple of 8
            // bytes.
            assertTrue(size > 0 && size % 8 == 0L, "$kind.traces has $size bytes")
        }
    }

    @Test
    fun `trace-distance writes one row for the traced entry`() {
        val lines = traceDistance(traced.first, traced.second)

        assertEquals(HEADER, lines[0])
        // The file holds the header and one row for the single id.
        assertEquals(2, lines.size, "$lines")
        val row = lines[1].split(", ").map { it.toInt() }
        assertEquals(1, row[0])
        assertTrue(row[1] > 0 && row[3] > 0, lines[1])
    }

    @Test
    fun `distance counts swaps, insertions and thread matches, missing traces give -1 and empty ones no row`() {
        val bench = createTempDirectory("trace-bench")
        val info = Path("src/test/data/bench/demo/cart/info.yml")
        fun entry(name: String, dev: ByteArray?, gen: ByteArray?) {
            val dir = bench.resolve("p/$name").createDirectories()
            info.copyTo(dir.resolve("info.yml"))
            dev?.let { dir.resolve("dev-test.traces").writeBytes(it) }
            gen?.let { dir.resolve("gen-test.traces").writeBytes(it) }
        }
        val abc = trace(*onThread(13, 1, 2, 3))
        // The same ids on another thread id give a distance of 0.
        entry("equal", abc, trace(*onThread(14, 1, 2, 3)))
        // Swapping 2 and 3 costs 1.
        entry("swap", abc, trace(*onThread(13, 1, 3, 2)))
        // Inserting -9 costs 1 and makes the generated trace and its coverage 4.
        entry("insert", abc, trace(*onThread(13, 1, 2, -9, 3)))
        // A missing generated trace gives -1 in every column except the id.
        entry("missing", abc, null)
        // An empty generated trace gives no row at all.
        entry("empty", abc, ByteArray(0))
        // Threads are matched one to one at the lowest cost, whatever their ids and order.
        entry("threads", trace(*onThread(1, 1, 2), *onThread(2, 3)), trace(*onThread(7, 3), *onThread(8, 1, 2)))
        val ids = SampleBench.idList("10,p,threads", "1,p,equal", "2,p,swap", "3,p,insert", "4,p,missing", "5,p,empty")

        // Rows come out in numeric id order, so id 10 comes last although it is listed first.
        assertEquals(
            listOf(
                HEADER,
                "1, 3, 0, 3, 3, 3, 3",
                "2, 3, 1, 3, 3, 3, 3",
                "3, 3, 1, 4, 3, 3, 4",
                "4, -1, -1, -1, -1, -1, -1",
                "10, 3, 0, 3, 3, 3, 3",
            ),
            traceDistance(bench, ids),
        )
    }
}
