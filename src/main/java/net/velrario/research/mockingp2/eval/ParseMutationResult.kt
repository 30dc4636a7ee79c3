/*
 * Reads the mutation-test reports for each listed benchmark case and writes one CSV row of kill
 * counts per case. For each id, run locates the case's pi-test-reports directory and reads the
 * newest mutations.csv under its dev-test and gen-test subdirectories. From these it builds a
 * MutationStatus holding the non-blank line count and the sets of lines marked KILLED. Rows are
 * sorted by numeric id, and a case with no report directory or any read failure still gets an
 * empty row.
 */
package net.velrario.research.mockingp2.eval

import arrow.core.None
import arrow.core.Some
import arrow.core.none
import arrow.core.some
import arrow.core.toOption
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.path
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText

class ParseMutationResult : CliktCommand(name = "parse-mutation-result") {
    private val idList: List<IdInfo> by option("--id-list")
        .path(mustExist = true, canBeFile = true, canBeDir = false)
        .convert { IdInfo.parseFromCsv(it) }
        .required()

    private val benchmarkDir: Path by option("--benchmark-dir")
        .path(mustExist = true, canBeFile = false, canBeDir = true)
        .convert { it.toAbsolutePath().normalize() }
        .required()

    private val output: Path by option("--output")
        .path(canBeDir = false)
        .required()

    override fun run() {
        // A missing directory maps to None, so that id still produces an empty row.
        val reportDirsMap = idList.associateWith { id ->
            val dir = benchmarkDir.resolve(id.project).resolve(id.testCase).resolve("pi-test-reports")
            (if (Files.exists(dir)) dir else null).toOption()
        }

        val mutationResults = reportDirsMap.mapValues { (_, dir) ->
            dir.flatMap { reportDir ->
                try {
                    val devMutation = getLatestMutation(reportDir.resolve("dev-test"))
                    val genMutation = getLatestMutation(reportDir.resolve("gen-test"))

                    // Killed mutations are compared as whole lines, so identical lines count once
                    // in each set.
                    MutationStatus(
                        devMutation.lines().count { it.isNotBlank() },
                        devMutation.lines().filter { it.contains(",KILLED,") }.toSet(),
                        genMutation.lines().filter { it.contains(",KILLED,") }.toSet(),
                    ).some()
                } catch (e: Throwable) {
                    // Any throwable, such as a missing subdirectory, an empty directory or a
                    // non-numeric name, turns the case into None.
                    none()
                }
            }
        }

        val builder = StringBuilder()
        // Ids are ordered as integers, so "10" sorts after "9".
        mutationResults.entries.sortedBy { it.key.id.toInt() }.forEach { (_, result) ->
            when (result) {
                is Some -> result.value.let {
                    builder.append(it.injected).append(",")
                    // The columns are injected, killByDev, killByBoth, killByGen, which matches
                    // the four empty fields of ",,,".
                    builder.append(it.killByDev.size).append(",").append(it.killByBoth.size).append(",")
                    builder.append(it.killByGen.size)
                }

                is None -> builder.append(",,,")
            }
            builder.append('\n')
        }
        output.writeText(builder.toString())
    }

    /** Reads mutations.csv from the report subdirectory with the largest numeric name. */
    private fun getLatestMutation(reportDir: Path): String {
        // The names are compared as numbers, so entries "3" and "12" pick "12".
        val latestDir = reportDir.listDirectoryEntries().maxBy { it.name.toLong() }
        return latestDir.resolve("mutations.csv").readText()
    }
}
