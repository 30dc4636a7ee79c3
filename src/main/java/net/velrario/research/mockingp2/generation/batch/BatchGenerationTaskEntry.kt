/*
 * Maps a batch task, identified by project and entry id, to its own folder under a benchmark root
 * or an output root, and reads the task list from a CSV file. Each path is root/project/entryId,
 * either that folder itself or a fixed file name inside it, and every lookup creates the folders
 * it needs.
 */
package net.velrario.research.mockingp2.generation.batch

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.bufferedReader
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile

import org.apache.commons.csv.CSVFormat

data class BatchGenerationTaskEntry(
    val project: String,
    val entryId: String,
) {
    /**
     * Creates benchmarkRoot/project/entryId and any missing parents. Throws
     * IllegalArgumentException when benchmarkRoot is not an existing directory.
     */
    fun findBenchmarkDir(benchmarkRoot: Path): Path {
        require(benchmarkRoot.isDirectory())
        return benchmarkRoot
            .resolve(project)
            .resolve(entryId)
            .normalize()
            .also { Files.createDirectories(it) }
    }

    /**
     * Only the parent folder is created, not result.yml itself. For example, project "p" and
     * entryId "e" give outputRoot/p/e/result.yml.
     */
    fun findOutputYaml(outputRoot: Path): Path {
        require(outputRoot.isDirectory())
        return outputRoot
            .resolve(project)
            .resolve(entryId)
            .resolve("result.yml")
            .normalize()
            .also { Files.createDirectories(it.parent) }
    }

    fun findLogOutput(outputRoot: Path): Path {
        require(outputRoot.isDirectory())
        return outputRoot
            .resolve(project)
            .resolve(entryId)
            .resolve("generation.log")
            .normalize()
            .also { Files.createDirectories(it.parent) }
    }

    fun findExecutorLogOutput(outputRoot: Path): Path {
        require(outputRoot.isDirectory())
        return outputRoot
            .resolve(project)
            .resolve(entryId)
            .resolve("executor.log")
            .normalize()
            .also { Files.createDirectories(it.parent) }
    }

    fun findStepOutputDir(outputRoot: Path): Path {
        require(outputRoot.isDirectory())
        return outputRoot
            .resolve(project)
            .resolve(entryId)
            .resolve("stepLogs")
            .normalize()
            .also { Files.createDirectories(it) }
    }

    override fun toString(): String = "$project:$entryId"

    companion object {
        fun parseCsv(csvFile: Path): List<BatchGenerationTaskEntry> {
            require(csvFile.isRegularFile())
            val csvFormat = CSVFormat.DEFAULT
                .builder()
                .setHeader()
                .setSkipHeaderRecord(true)
                .build()

            // The first row supplies the header names, and each column is looked up by name. So
            // the file needs id, project and entryId columns, and id is a separate column from
            // entryId.
            return csvFormat.parse(csvFile.bufferedReader()).use { parser ->
                // rows whose id starts with '#' are skipped as commented out
                parser.filterNot { it["id"].startsWith("#") }
                    .map { BatchGenerationTaskEntry(it["project"], it["entryId"]) }
            }
        }
    }
}
