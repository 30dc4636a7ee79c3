/*
 * Reads experiment results from every "output-*" repetition directory and writes one row of table
 * cells per ID, in the order of the ID list. run() turns each IdInfo into result metadata and
 * tries to read a result for each ID in each repetition directory. It pools those results by ID,
 * keeps only successful runs, and fills each row from a single median run. Clikt parses and checks
 * all options before run() starts.
 */
package net.velrario.research.mockingp2.eval

import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.writeText

class ParseResultsCommand : CliktCommand(name = "parse-eval-data") {
    private val idList: List<IdInfo> by option("--id-list")
        .path(mustExist = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()

    private val benchmarkDir: Path by option("--benchmark-dir")
        .path(mustExist = true, canBeDir = true, canBeFile = false)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    private val allRepetitionsDir: Path by option("--all-results-dir")
        .path(mustExist = true, canBeDir = true, canBeFile = false)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    private val output: Path by option("--output")
        .path(mustExist = false, canBeDir = false, canBeFile = true)
        .required()

    override fun run() {
        val resultMetadata = idList.map {
            ExperimentResultMetaData(it.id, it.project, it.testCase)
        }

        // Each repetition directory is checked for every ID, and a null from readResultOrNull
        // drops that pair. Grouping by ID then puts all repetitions of one ID together.
        val resultGroups = allRepetitionsDir.listDirectoryEntries("output-*").toList()
            .flatMap { repetitionDir ->
                resultMetadata.mapNotNull { metaData ->
                    metaData.readResultOrNull(benchmarkDir, repetitionDir)
                }
            }
            .groupBy { it.metaData.id }

        val rows = idList.map { idInfo ->
            buildList {
                // An ID with no results, or only failed ones, gets an empty list. Its row then
                // holds "0" and four dashes, so every row has five cells, as the column-width step
                // expects.
                val results = resultGroups[idInfo.id]
                    ?.filter { it.isSuccess }
                    ?: listOf()
                add("${results.count()}")
                if (results.isNotEmpty()) {
                    // The median is chosen by generations alone, and the time, size and type count
                    // all come from that same run rather than from medians of their own.
                    val medianRun = results.medianBy { it.generationsTaken }
                    val medianGen = medianRun.generationsTaken
                    val medianSize = medianRun.stubCodeSize
                    val medianTime = medianRun.timeCostInSeconds
                    add("$medianGen")
                    add("$medianTime")
                    add("$medianSize")
                    add("${medianRun.complexTypeCount}")
                } else {
                    repeat(4) {
                        add("-")
                    }
                }
            }
        }

        // Generate Latex tables
        val maxColLengths = rows.first().indices.map { col ->
            rows.maxOf { row -> row[col].length } + 1
        }

        // Each cell gets a leading space, is padded to its column's widest cell plus one, and ends
        // with "&". For example, in a column holding "12" and "3", the width is 3, so "3" becomes
        // "3  ".
        val latexOutput = buildString {
            rows.forEach { row ->
                row.forEachIndexed { col, text ->
                    append(" ")
                    append(text.padEnd(maxColLengths[col]))
                    append("&")
                }
                appendLine()
            }
        }

        output.writeText(latexOutput)
    }

    /**
     * A list of even size averages its two middle values, so [4, 1, 3, 2] gives 2.5.
     */
    fun Iterable<Number>.median(): Double {
        val list = map { it.toDouble() }.sorted()
        require(list.isNotEmpty())
        return if (list.size % 2 == 1) {
            list[list.size / 2]
        } else {
            (list[list.size / 2 - 1] + list[list.size / 2]) / 2.0
        }
    }

    /**
     * A list of even size returns the upper of the two middle elements: with four runs, index 2 is
     * picked.
     */
    fun <T, C : Comparable<C>> Collection<T>.medianBy(selector: (T) -> C): T {
        require(isNotEmpty())
        val sorted = sortedBy(selector)
        return sorted[sorted.size / 2]
    }
}
