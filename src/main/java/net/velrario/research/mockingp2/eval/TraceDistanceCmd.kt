/*
 * Compares, for each listed benchmark item, the trace recorded by the developer test with the
 * trace from the generated test, and writes per-item distance and coverage figures to a CSV file.
 * run resolves each id to a directory under the benchmark dir and reads its info.yml. It decodes
 * both binary trace files into per-thread instruction lists with readAsTrace. It scores them with
 * multiThreadAwareDistance, which pairs threads one-to-one using allSubsets and sums
 * damerauLevenshteinDistance over each pairing.
 */
package net.velrario.research.mockingp2.eval

import com.charleskorn.kaml.Yaml
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.serialization.decodeFromString
import kotlin.io.path.exists
import kotlin.io.path.fileSize
import kotlin.io.path.inputStream
import kotlin.io.path.readText
import mu.KotlinLogging
import net.velrario.research.mockingp2.benchmark.BenchmarkEntry

class TraceDistanceCmd : CliktCommand(name = "trace-distance") {
    private val logger = KotlinLogging.logger { }
    /**
     * The list file is parsed into IdInfo entries while options are parsed. Each entry's project
     * and testCase name the item directory, and its id labels the output row.
     */
    private val idList by
    option("--id-list")
        .path(mustExist = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()
    /**
     * Stored absolute and normalized, so every item path resolved from it is absolute.
     */
    private val benchmarkDir by
    option("--benchmark-dir")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    /**
     * One CSV row. All numeric fields are -1 when either trace file is missing. Lengths count
     * events across all threads, the cov fields count distinct instruction ids, and
     * covIntersection counts ids seen in both traces.
     */
    data class DistanceInfo(
        val id: String,
        val dist: Int,
        val devTraceLength: Int,
        val genTraceLength: Int,
        val devCov: Int,
        val genCov: Int,
        val covIntersection: Int,
    )

    // The trace file is a sequence of 4-byte values, read as (thread id, instruction id) pairs.
    private fun readAsTrace(path: Path): Map<Int, List<Int>> {
        // Threads keep the order in which they first appear, and each list keeps the file order of
        // its instructions.
        val result = mutableMapOf<Int, MutableList<Int>>()
        val bs = path.inputStream().use { it.readAllBytes() }
        val list =
            bs.toList()
                .chunked(4)
                .map { it.mapIndexed { idx, i -> i.toInt().shl(8 * (4 - idx + 1)) }.sum() }
        // Decoded values alternate thread id then instruction id, so each pair appends one
        // instruction to that thread's list.
        list.chunked(2).forEach { (threadId, instId) ->
            result.getOrPut(threadId) { mutableListOf() }.add(instId)
        }
        return result
    }

    override fun run() {
        // A missing or undecodable info.yml throws here and aborts the whole run.
        val entries =
            idList
                .map { Pair(it, benchmarkDir.resolve(it.project).resolve(it.testCase)) }
                .map {
                    Triple(
                        it.first,
                        it.second,
                        Yaml.default.decodeFromString<BenchmarkEntry>(
                            it.second.resolve("info.yml").readText()
                        ),
                    )
                }
        val dists =
            entries.flatMap { (id, itemDir, entry) ->
                val devTraceFile = itemDir.resolve("dev-test.traces")
                val genTraceFile = itemDir.resolve("gen-test.traces")
                // Missing trace files still produce a row filled with -1, so the item stays
                // visible in the CSV.
                if (!devTraceFile.exists() || !genTraceFile.exists())
                    return@flatMap listOf(DistanceInfo(id.id, -1, -1, -1, -1, -1, -1))
                // An empty trace file drops the item from the output entirely.
                if (devTraceFile.fileSize() <= 0 || genTraceFile.fileSize() <= 0)
                    return@flatMap emptyList<DistanceInfo>()
                logger.info { "Analyzing ${entry.testClass}::${entry.testMethod}" }
                val devTrace = readAsTrace(devTraceFile)
                val genTrace = readAsTrace(genTraceFile)
                return@flatMap listOf(
                    DistanceInfo(
                        id.id,
                        multiThreadAwareDistance(devTrace, genTrace),
                        devTraceLength = devTrace.values.sumOf { it.size },
                        genTraceLength = genTrace.values.sumOf { it.size },
                        devCov = devTrace.values.flatten().toSet().size,
                        genCov = genTrace.values.flatten().toSet().size,
                        covIntersection =
                        devTrace.values
                            .flatten()
                            .toSet()
                            .intersect(genTrace.values.flatten().toSet())
                            .size,
                    )
                )
            }
        // The column order differs from DistanceInfo's field order, and the row template below
        // follows this header.
        val csvHeaders = "ID, DEV_TRACE, DIST, GEN_TRACE, DEV_COV, COV_BOTH, GEN_COV"
        // Rows are sorted numerically by id, so every id must parse as an Int or toInt throws.
        val csvLines =
            dists.sortedBy { it.id.toInt() }.map {
                "${it.id}, ${it.devTraceLength}, ${it.dist}, ${it.genTraceLength}, ${it.devCov}, ${it.covIntersection}, ${it.genCov}"
            }

        // The path is relative to the working directory. Parent directories are not created, and
        // an existing file is overwritten.
        val path = Path.of("./output/dist.csv")
        Files.write(
            path,
            listOf(
                csvHeaders,
                *csvLines.toTypedArray(),
            ),
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
    }

    // Tries every one-to-one matching of dev threads to gen threads and keeps the cheapest total distance.
    private fun multiThreadAwareDistance(
        devTrace: Map<Int, List<Int>>,
        genTrace: Map<Int, List<Int>>,
    ): Int {
        data class DistInfo(
            val devThreadId: Int,
            val genThreadId: Int,
            val dist: Int,
        )

        // Both traces must have the same number of threads, otherwise require throws and aborts
        // the run.
        require(devTrace.keys.size == genTrace.keys.size)
        // n threads per side give n² pairs, and each pair's distance is computed once.
        val pairs = devTrace.keys.flatMap { d -> genTrace.keys.map { g -> d to g } }
        val dists =
            pairs.associateWith {
                val (d, t) = it
                damerauLevenshteinDistance(devTrace.getValue(d), genTrace.getValue(t))
            }
        // Subsets of size n that touch every dev and every gen thread are exactly the one-to-one
        // matchings. With two threads per side, the 4 pairs give 16 subsets, and only
        // {(d1,g1),(d2,g2)} and {(d1,g2),(d2,g1)} survive.
        val candidate =
            pairs
                .allSubsets()
                .filter { it.size == devTrace.size }
                .filter { subset ->
                    devTrace.keys.all { k -> subset.any { it.first == k } } &&
                        genTrace.keys.all { k -> subset.any { it.second == k } }
                }
        return candidate.minOf { subset -> subset.sumOf { dists.getValue(it) } }
    }

    /**
     * Computes the optimal-string-alignment form of Damerau-Levenshtein, where insert, delete,
     * substitute and adjacent swap each cost 1. For [1,2] versus [2,1], cell (2,2) is 2 by
     * substitution, and the swap check lowers it to (0,0)+1 = 1.
     */
    private fun damerauLevenshteinDistance(a: List<Int>, b: List<Int>): Int {
        val distanceMatrix = mutableMapOf<Pair<Int, Int>, Int>()

        // The border cells say that turning a prefix into an empty list costs its length.
        for (i in 0..a.size) {
            distanceMatrix.put(i to 0, i)
        }

        for (j in 0..b.size) {
            distanceMatrix.put(0 to j, j)
        }

        for (i in 1..a.size) {
            for (j in 1..b.size) {
                val cost = if (a[i - 1] == b[j - 1]) 0 else 1
                distanceMatrix.put(
                    i to j,
                    minOf(
                        distanceMatrix.getOrDefault(i - 1 to j, 0) + 1,
                        distanceMatrix.getOrDefault(i to j - 1, 0) + 1,
                        distanceMatrix.getOrDefault(i - 1 to j - 1, 0) + cost,
                    ),
                )
                // A transposition applies when the last two elements appear swapped between a and
                // b.
                if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                    distanceMatrix.put(
                        i to j,
                        minOf(
                            distanceMatrix.getOrDefault(i to j, 0),
                            distanceMatrix.getOrDefault(i - 2 to j - 2, 0) + 1,
                        ),
                    )
                }
                distanceMatrix.remove(i - 2 to j - 2)
            }
        }

        // Two empty lists give 0 from the (0,0) border cell.
        return distanceMatrix[a.size to b.size] ?: 0
    }

    /**
     * Builds the power set by counting from 0 to 2^size − 1 and taking element i whenever bit i of
     * the counter is set. For example, counter 5 (binary 101) on [x, y, z] yields [x, z].
     */
    private fun <T> List<T>.allSubsets(): List<List<T>> {
        // The counter is a ULong, so at most 64 elements can be indexed by its bits.
        require(this.size <= 64)
        val bitmask = 1UL shl this.size
        var counter = 0UL
        val result = mutableListOf<List<T>>()
        while (counter < bitmask) {
            result.add(
                buildList {
                    for (i in 0..this@allSubsets.size) {
                        if ((counter and (1UL shl i)) != 0UL) add(this@allSubsets[i])
                    }
                }
            )
            counter++
        }
        return result
    }
}
