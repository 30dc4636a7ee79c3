package net.velrario.research.mockingp2.benchmark

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit

/**
 * Fans out one coroutine per diff entry; each one sends its results into this producer.
 */
private suspend fun ProducerScope<StubChangeEntry>.produceChangeEntries(
  changes: ExtractChanges,
  repository: Repository,
  diffEntries: ReceiveChannel<Pair<RevCommit, DiffEntry>>,
) = diffEntries.consumeEach { (testCommit, testDiff) ->
  launch { this@produceChangeEntries.sendStubChangeEntries(changes, repository, testCommit, testDiff) }
}
