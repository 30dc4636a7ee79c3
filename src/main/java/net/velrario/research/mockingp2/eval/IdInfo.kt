/*
 * Reads a header-named CSV into IdInfo records, taking the entryId column as testCase and dropping
 * rows whose id starts with "#".
 */
package net.velrario.research.mockingp2.eval

import java.nio.file.Path
import kotlin.io.path.inputStream
import kotlin.io.path.isReadable
import org.apache.commons.csv.CSVFormat

data class IdInfo(val id: String, val project: String, val testCase: String) {
    companion object {
        fun parseFromCsv(csvPath: Path): List<IdInfo> {
            // An unreadable path throws IllegalArgumentException before any parsing starts.
            require(csvPath.isReadable())
            val csvFormat = CSVFormat.DEFAULT.builder()
                .setHeader() // map headers
                .setSkipHeaderRecord(true)
                .build()
            // All records are mapped before use closes the parser, so filtering runs on a complete
            // in-memory list.
            return csvFormat.parse(csvPath.inputStream().bufferedReader()).use {
                it.map { IdInfo(it.get("id"), it.get("project"), it.get("entryId")) }
            }.filterNot{ it.id.startsWith("#") }
        }
    }
}
