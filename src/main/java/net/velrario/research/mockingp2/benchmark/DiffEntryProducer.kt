package net.velrario.research.mockingp2.benchmark

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.revwalk.RevCommit

/**
 * Each commit pair is handled in its own child coroutine, so diff entries from different pairs may
 * be sent out of order; the producer completes only after all children finish.
 */
suspend fun ProducerScope<Pair<RevCommit, DiffEntry>>.produceDiffEntries(
    commits: ReceiveChannel<Pair<RevCommit, RevCommit>>,
    changes: ExtractChanges,
    gitRepo: Repository
) {
    commits.consumeEach { (curr, prev) ->
        launch { sendDiffEntries(changes, gitRepo, curr, prev) }
    }
}
