package net.velrario.research.mockingp2.benchmark

import kotlinx.coroutines.channels.ProducerScope
import net.velrario.research.mockingp2.utils.possibleClassUnderTest
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit

suspend fun ProducerScope<Pair<RevCommit, DiffEntry>>.sendDiffEntries(
    changes: ExtractChanges,
    gitRepo: Repository,
    curr: RevCommit,
    prev: RevCommit
) {
    // Only modified test files under src/test/java/ pass, and only when the class-under-test path
    // derived from the test path exists in the current commit's file tree. Added, deleted, renamed
    // or copied entries are dropped.
    with(changes) { gitRepo.listFiles(curr) }
        .let { treeFiles ->
            with(changes) { gitRepo.computeDiffEntries(curr, prev) }
                .asSequence()
                .filter { entry -> entry.changeType == DiffEntry.ChangeType.MODIFY }
                .filter { entry -> "src/test/java/" in entry.newPath }
                .filter { entry -> possibleClassUnderTest(entry.newPath) in treeFiles }
        }.asSequence().forEach { diffEntry -> send(curr to diffEntry) }
}
