/*
 * Records one changed test method, linking the test's commit and file to a class-under-test commit
 * and path, and round-trips it through CSV. printCsvRecord writes seven columns in a fixed order
 * that parseCsvRecord reads back by index, so the two must change together. The diff text is never
 * written, so parsed entries carry an empty diff string.
 */
package net.velrario.research.mockingp2.benchmark

import net.velrario.research.mockingp2.utils.inferClassName
import net.velrario.research.mockingp2.utils.possibleClassUnderTest
import org.apache.commons.csv.CSVPrinter
import org.apache.commons.csv.CSVRecord
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.revwalk.RevCommit

data class StubChangeEntry(
    val testCommit: String,
    val testCommitMessage: String,
    val cutCommit: String,
    val cutCommitMessage: String,
    val testPath: String,
    val cutPath: String,
    val testMethod: String,
    val testDiffString: String,
) {
    /**
     * Computed from testPath; as a body property it is left out of equals, hashCode and toString.
     */
    private val testClassName: String = inferClassName(testPath)

    constructor(
        testCommit: RevCommit,
        cutCommit: RevCommit,
        testDiff: DiffEntry,
        changedMethodName: String,
        testDiffString: String
    ) : this(
        testCommit.name,
        testCommit.shortMessage,
        cutCommit.name,
        cutCommit.shortMessage,
        testDiff.newPath,
        possibleClassUnderTest(testDiff.newPath),
        changedMethodName,
        testDiffString
    )

    val diffFileName: String
        get() = "${testClassName}_${testMethod}_${testCommit}.diff"

    fun printCsvRecord(csvPrinter: CSVPrinter) {
        csvPrinter.printRecord(
            testCommit,
            testCommitMessage,
            cutCommit,
            cutCommitMessage,
            testPath,
            cutPath,
            testMethod,
        )
    }

    companion object {
        fun parseCsvRecord(record: CSVRecord): StubChangeEntry {
            return StubChangeEntry(
                record[0],
                record[1],
                record[2],
                record[3],
                record[4],
                record[5],
                record[6],
                ""
            )
        }
    }
}
