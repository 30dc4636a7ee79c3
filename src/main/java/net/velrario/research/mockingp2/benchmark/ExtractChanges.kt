/*
 * Mines a Git repository for test-file edits that touch Mockito stubbing calls, and writes them
 * out as a CSV plus one diff file per entry. run chains four channel stages inside a fixed thread
 * pool: non-merge child/parent commit pairs since a given year, modified test files under
 * src/test/java/ whose class-under-test path exists, per-method stubbing changes found by a
 * GumTree AST diff, and finally a deduplicating writer. Each stage is a produce coroutine that
 * closes its channel once its input is exhausted and its children finish, so writeOutput's toList
 * returns only after every upstream stage is done. The one Repository opened in run is shared by
 * all stages and closed after the pipeline completes.
 */
package net.velrario.research.mockingp2.benchmark

import arrow.core.None
import arrow.core.Option
import arrow.core.Some
import arrow.core.filterOption
import arrow.core.zip
import com.github.ajalt.clikt.core.CliktCommand
import com.github.ajalt.clikt.parameters.options.check
import com.github.ajalt.clikt.parameters.options.convert
import com.github.ajalt.clikt.parameters.options.default
import com.github.ajalt.clikt.parameters.options.option
import com.github.ajalt.clikt.parameters.options.required
import com.github.ajalt.clikt.parameters.types.int
import com.github.gumtreediff.actions.EditScript
import com.github.gumtreediff.actions.SimplifiedChawatheScriptGenerator
import com.github.gumtreediff.gen.jdt.JdtTreeGenerator
import com.github.gumtreediff.matchers.Matchers
import com.github.gumtreediff.tree.Tree
import java.time.LocalDateTime
import java.time.Month
import java.time.ZoneOffset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.newFixedThreadPoolContext
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.channels.toList
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import mu.KotlinLogging
import net.velrario.research.mockingp2.utils.possibleClassUnderTest
import okio.Buffer
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toPath
import okio.buffer
import org.apache.commons.csv.CSVFormat
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffEntry
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.AbbreviatedObjectId
import org.eclipse.jgit.lib.ObjectId
import org.eclipse.jgit.lib.Repository
import org.eclipse.jgit.lib.RepositoryBuilder
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.revwalk.RevSort
import org.eclipse.jgit.revwalk.RevWalk
import org.eclipse.jgit.revwalk.filter.RevFilter
import org.eclipse.jgit.treewalk.CanonicalTreeParser
import org.eclipse.jgit.treewalk.TreeWalk

@ExperimentalCoroutinesApi
class ExtractChanges : CliktCommand(name = "extract-benchmark-changes") {
    private val logger = KotlinLogging.logger { }

    internal val fs: FileSystem by lazy { FileSystem.SYSTEM }
    /**
     * Clikt rejects the option when the path does not exist on the filesystem.
     */
    internal val gitDatabaseDir: Path by option("--git-dir")
        .convert { it.toPath() }
        .required()
        .check { fs.exists(it) }
    private val parallelism: Int by option("--parallelism").int().required()
    internal val yearSince: Int by option("--year-since").int().default(2018)
    private val outputDir: Path by option("--output-dir")
        .convert { it.toPath().also { path -> fs.createDirectories(path) } }
        .required()

    private val outputCsv by lazy { outputDir.resolve("changes.csv") }
    private val diffOutputDir by lazy {
        // Created lazily on first access, which happens only when writeOutput writes the first
        // diff file.
        outputDir.resolve("diff").apply {
            fs.createDirectories(this)
        }
    }
    /**
     * Compared against the labels of the direct children of a MethodInvocation node, which include
     * the invoked method's name.
     */
    private val mockitoStubMethodNames = setOf(
        "when",
        "thenReturn",
        "thenThrow"
    )
    /**
     * Lazy because parallelism only has a value after option parsing. It caps how many
     * lookForCutCommit history walks run at once.
     */
    private val cutCommitSemaphore by lazy { Semaphore(parallelism) }

    override fun run() = runBlocking {
        logger.info { "Extracting changes from $gitDatabaseDir" }

        val gitRepo = RepositoryBuilder().apply { gitDir = gitDatabaseDir.toFile() }.build()
        // use closes the worker dispatcher once withContext returns, which waits for every produce
        // coroutine started on it.
        newFixedThreadPoolContext(parallelism, "Worker").use {
            withContext(it) {
                val commits = listCommitPairs(gitRepo, gitRepo.resolve("HEAD"), yearSince)
                val diffEntries = computeDiffEntries(gitRepo, commits)
                val changeEntries = extractChangeEntries(gitRepo, diffEntries)
                writeOutput(changeEntries)
            }
        }
        gitRepo.close()
    }

    internal suspend fun writeOutput(changeEntries: ReceiveChannel<StubChangeEntry>) {
        fs.sink(outputCsv).buffer().outputStream().writer().use { sink ->
            CSVFormat.DEFAULT.print(sink).use { printer ->
                changeEntries.toList()
                    // the first diff lines are the header, which is left out when looking for duplicates
                    .distinctBy { Triple(it.testPath, it.testMethod, it.testDiffString.lines().drop(5).joinToString("\n")) }
                    .forEach {
                        // Entries are written in the order the channel delivered them; parallel
                        // diff computation upstream means this need not follow commit order.
                        it.printCsvRecord(printer)

                        fs.sink(diffOutputDir.resolve(it.diffFileName)).buffer().use { sink ->
                            sink.writeUtf8(it.testDiffString)
                        }
                    }
            }
        }
    }

    internal fun CoroutineScope.listCommitPairs(
        gitRepo: Repository,
        startingPoint: ObjectId,
        yearSince: Int
    ): ReceiveChannel<Pair<RevCommit, RevCommit>> =
        produce {
            // For example, with yearSince 2018, only pairs whose child commit is strictly after
            // 2018-01-01T00:00 UTC are sent.
            listCommitPairs(gitRepo, startingPoint)
                .filter { isCommittedSince(it.first, yearSince) }
                .forEach { send(it) }
        }

    private fun listCommitPairs(gitRepo: Repository, startingPoint: ObjectId): List<Pair<RevCommit, RevCommit>> =
        RevWalk(gitRepo).apply {
            markStart(gitRepo.parseCommit(startingPoint))
            revFilter = RevFilter.NO_MERGES
            // Topological order puts children before parents. Consecutive commits are then kept
            // only when the second is a direct parent of the first, so a pair split by commits
            // from another branch is dropped.
            sort(RevSort.TOPO)
        }.use { revWalk ->
            revWalk.zipWithNext().filter { it.first.parents.contains(it.second) }
        }

    private fun Repository.parseAST(id: AbbreviatedObjectId): Result<Tree> {
        // Blob bytes are decoded as UTF-8. Read and parse failures stay inside the Result rather
        // than being thrown.
        val text = runCatching { open(id.toObjectId()).bytes.decodeToString() }
        return text.mapCatching { JdtTreeGenerator().generateFrom().string(it).root }
    }

    internal fun stubChangedMethods(gitRepo: Repository, diffEntry: DiffEntry): List<String> {
        val oldTree = gitRepo.parseAST(diffEntry.oldId)
        val newTree = gitRepo.parseAST(diffEntry.newId)
        val matcher = Matchers.getInstance().getMatcher("gumtree-hybrid-id")
        // If either side fails to read or parse, the zipped Result is a failure and the method
        // returns an empty list.
        return oldTree
            .zip(newTree) { left, right -> matcher.match(left, right) }
            .map(SimplifiedChawatheScriptGenerator()::computeActions)
            .map(::extractChangedMethods)
            .getOrDefault(emptyList())
    }

    /**
     * Each edit action whose node lies inside a stubbing invocation is mapped to its nearest
     * enclosing MethodDeclaration. The method name is the label of that declaration's first direct
     * SimpleName child, and each name is listed once.
     */
    private fun extractChangedMethods(editScript: EditScript): List<String> =
        editScript
            .filter { isStubbingRelatedNode(it.node) }
            .map { node -> firstParentThat(node.node) { it.type.name == "MethodDeclaration" } }
            .map { nodeOpt -> nodeOpt.map { node -> node.children.first { it.type.name == "SimpleName" }.label } }
            .filterOption()
            .distinct()

    @Suppress("RecursivePropertyAccessor")
    private fun firstParentThat(tree: Tree, predicate: (Tree) -> Boolean): Option<Tree> {
        // Only ancestors are tested, never the node itself. None is returned once the root is
        // passed.
        val parent = tree.parent ?: return None
        return if (predicate(parent)) Some(parent)
        else firstParentThat(parent, predicate)
    }

    /**
     * Iterative form of the same ancestor search as firstParentThat, reporting only whether a
     * match exists.
     */
    private fun hasAncestorThat(node: Tree, predicate: (Tree) -> Boolean): Boolean {
        var current = node
        while (true) {
            val parent = current.parent ?: return false
            if (predicate(parent)) return true
            current = parent
        }
    }

    private fun isStubbingRelatedNode(node: Tree): Boolean {
        // A node counts as stubbing-related when any ancestor call, such as when(...) or a
        // thenReturn(...) chain, has a direct child labeled with one of the stub method names.
        return hasAncestorThat(node) { it.type.name == "MethodInvocation" && it.children.any { c -> mockitoStubMethodNames.contains(c.label) } }
    }

    // Only modified test files whose class under test exists pass; see sendDiffEntries.
    internal fun CoroutineScope.computeDiffEntries(
        gitRepo: Repository,
        commits: ReceiveChannel<Pair<RevCommit, RevCommit>>
    ): ReceiveChannel<Pair<RevCommit, DiffEntry>> = produce {
        produceDiffEntries(commits, gitRepo)
    }

    private suspend fun ProducerScope<Pair<RevCommit, DiffEntry>>.produceDiffEntries(
        commits: ReceiveChannel<Pair<RevCommit, RevCommit>>,
        gitRepo: Repository
    ) {
        // One coroutine is launched per commit pair, so pairs are diffed concurrently. The produce
        // channel closes only after all of these children complete.
        commits.consumeEach { (curr, prev) ->
            launch { sendDiffEntries(gitRepo, curr, prev) }
        }
    }

    private suspend fun ProducerScope<Pair<RevCommit, DiffEntry>>.sendDiffEntries(
        gitRepo: Repository,
        curr: RevCommit,
        prev: RevCommit
    ) {
        // The file set of the child commit is computed once per pair, so the class-under-test
        // lookup per entry is a set membership test.
        gitRepo.listFiles(curr)
            .let { treeFiles ->
                gitRepo.computeDiffEntries(curr, prev)
                    .asSequence()
                    .filter { entry -> entry.changeType == DiffEntry.ChangeType.MODIFY }
                    .filter { entry -> "src/test/java/" in entry.newPath }
                    .filter { entry -> possibleClassUnderTest(entry.newPath) in treeFiles }
            }.forEach { diffEntry -> send(curr to diffEntry) }
    }

    internal fun Repository.computeDiffEntries(curr: RevCommit, prev: RevCommit): List<DiffEntry> =
        newObjectReader().use { reader ->
            Git(this).diff().run {
                setOldTree(CanonicalTreeParser().apply { reset(reader, prev.tree) })
                setNewTree(CanonicalTreeParser().apply { reset(reader, curr.tree) })
                // Only names and change types are needed here. Blob ids stay available on each
                // entry for parseAST and generateDiffString.
                setShowNameAndStatusOnly(true)
                call().toList()
            }
        }

    internal fun Repository.listFiles(curr: RevCommit): Set<String> =
        TreeWalk(this).apply {
            addTree(curr.tree)
            // Recursive walking yields full file paths rather than top-level directory entries,
            // matching the paths compared in sendDiffEntries.
            isRecursive = true
        }.use { treeWalk ->
            generateSequence { if (treeWalk.next()) treeWalk.pathString else null }.toSet()
        }

    /**
     * commitTime is in epoch seconds, so it is compared directly with the UTC epoch seconds of
     * January 1 of the given year.
     */
    private fun isCommittedSince(commit: RevCommit, year: Int): Boolean = commit.commitTime > LocalDateTime.of(year, Month.JANUARY, 1, 0, 0).toEpochSecond(
        ZoneOffset.UTC)

    internal suspend fun Repository.lookForCutCommit(
        testCommit: RevCommit,
        testScriptPath: String
    ): Option<RevCommit> =
        cutCommitSemaphore.withPermit {
            // Because the filter uses <=, a commit that changes both the test and its class under
            // test matches itself. For example, with a test commit at time 1000 and pairs at 1200,
            // 1000 and 900, the pair at 1200 is skipped and the pair at 1000 is checked first.
            val cutPath = possibleClassUnderTest(testScriptPath)
            // The history is walked again from HEAD on every call, newest first, and the first
            // earlier-or-equal commit whose diff to its parent touches the class-under-test path is
            // taken.
            findRef("HEAD").objectId
                .let { head -> listCommitPairs(this@lookForCutCommit, head) }
                .sortedByDescending { it.first.commitTime }
                .filter { it.first.commitTime <= testCommit.commitTime }
                .firstOrNull { (curr, prev) ->
                    computeDiffEntries(curr, prev).map { it.newPath }.contains(cutPath)
                }
                .let { Option.fromNullable(it?.first) }
        }

    internal fun CoroutineScope.extractChangeEntries(
        gitRepo: Repository,
        diffEntries: ReceiveChannel<Pair<RevCommit, DiffEntry>>
    ): ReceiveChannel<StubChangeEntry> = produce {
        // Entries are consumed one at a time, so AST matching and the class-under-test search for
        // one diff entry finish before the next entry starts.
        for ((commit, diffEntry) in diffEntries) {
            val methods = stubChangedMethods(gitRepo, diffEntry)
            // The diff string is only built for entries with stub changes.
            if (methods.isEmpty()) continue
            val diffString = gitRepo.generateDiffString(diffEntry)
            // An entry with no matching class-under-test commit is dropped even if it has stub
            // changes.
            val cutCommit = gitRepo.lookForCutCommit(commit, diffEntry.newPath).getOrNull() ?: continue
            methods.forEach { method ->
                send(StubChangeEntry(commit, cutCommit, diffEntry, method, diffString))
            }
        }
    }

    @Suppress("BlockingMethodInNonBlockingContext")
    internal fun Repository.generateDiffString(diffEntry: DiffEntry): String =
        Buffer().use { buffer ->
            DiffFormatter(buffer.outputStream()).apply {
                setRepository(this@generateDiffString)
                // A context of 1000 lines around each change usually shows the whole test file in
                // a single hunk.
                setContext(1000)
                format(diffEntry)
            }.close()
            buffer.readUtf8()
        }
}
