package net.velrario.research.mockingp2.benchmark

import arrow.core.getOrElse
import kotlinx.coroutines.channels.ProducerScope
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit

/**
 * Computes [StubChangeEntry] instances from [DiffEntry].
 */
suspend fun ProducerScope<StubChangeEntry>.sendStubChangeEntries(
    changes: ExtractChanges,
    gitRepo: Repository,
    testCommit: RevCommit,
    testDiff: DiffEntry
) {
    val newPath = testDiff.newPath
    // With no commit found for the class under test, nothing is sent for this test diff.
    val cutCommit = with(changes) { gitRepo.lookForCutCommit(testCommit, newPath) }.getOrElse { return }
    val methods = changes.stubChangedMethods(gitRepo, testDiff)
    // One entry is sent per stub-changed method; an empty result sends nothing. The diff string is
    // regenerated for each method.
    for (it in methods) {
        val diff = with(changes) { gitRepo.generateDiffString(testDiff) }
        send(StubChangeEntry(testCommit, cutCommit, testDiff, it, diff))
    }
}
