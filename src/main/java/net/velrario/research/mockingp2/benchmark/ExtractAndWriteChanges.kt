package net.velrario.research.mockingp2.benchmark

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.eclipse.jgit.lib.Repository

private suspend fun CoroutineScope.extractAndWriteChanges(changes: ExtractChanges, gitRepo: Repository) {
  // Throws a null pointer error if the repository has no HEAD ref.
  val headRef = gitRepo.findRef("HEAD").objectId
  val commitPairs = with(changes) { listCommitPairs(gitRepo, headRef, yearSince) }
  val diffEntries = with(changes) { computeDiffEntries(gitRepo, commitPairs) }
  val changeEntries = with(changes) { extractChangeEntries(gitRepo, diffEntries) }
  // Only the final write moves to the IO dispatcher; earlier stages run in the caller's scope.
  withContext(Dispatchers.IO) { changes.writeOutput(changeEntries) }
}
