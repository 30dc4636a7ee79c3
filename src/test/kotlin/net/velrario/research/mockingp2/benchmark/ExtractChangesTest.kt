/*
 * Builds small git repositories with JGit in a temporary folder and runs extract-benchmark-changes
 * on them. The tests check the changes.csv row and the diff it writes for a commit that changed a
 * test's stubbing, paired with the earlier commit that changed the class under test. The commit
 * helper dates each commit one day after the previous one, so commit times follow the order of the
 * calls. Other tests call ExtractChanges.stubChangedMethods on a single diff entry and
 * possibleClassUnderTest on path strings.
 */
package net.velrario.research.mockingp2.benchmark

import java.time.LocalDate
import java.time.ZoneOffset
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.reader
import kotlin.io.path.writeText
import kotlinx.coroutines.ExperimentalCoroutinesApi
import net.velrario.research.mockingp2.rootCommand
import net.velrario.research.mockingp2.utils.possibleClassUnderTest
import org.apache.commons.csv.CSVFormat
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.diff.DiffFormatter
import org.eclipse.jgit.lib.PersonIdent
import org.eclipse.jgit.revwalk.RevCommit
import org.eclipse.jgit.util.io.NullOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalCoroutinesApi::class)
class ExtractChangesTest {
    private val dir = createTempDirectory("repo")
    private val git = Git.init().setDirectory(dir.toFile()).call()
    /**
     * JUnit creates a new instance for each test, so each test starts at day 0 in its own
     * repository.
     */
    private var day = 0L

    /** Writes [files] and commits them on a later day of [year] than the commit before. */
    private fun commit(year: Int, message: String, vararg files: Pair<String, String>): RevCommit {
        files.forEach { (path, text) -> dir.resolve(path).apply { parent.createDirectories() }.writeText(text) }
        git.add().addFilepattern(".").call()
        // The counter keeps growing across calls. The third call, for example, is three days past
        // the start of its year.
        val time = LocalDate.of(year, 1, 1).plusDays(++day).atStartOfDay().toInstant(ZoneOffset.UTC)
        // Setting both author and committer gives the commit a fixed time instead of the clock's.
        val who = PersonIdent("dev", "dev@example.org", time, ZoneOffset.UTC)
        return git.commit().setMessage(message).setAuthor(who).setCommitter(who).call()
    }

    private val test = "src/test/java/p/FooTest.java"
    private val cut = "src/main/java/p/Foo.java"
    /**
     * stub changes the stubbed return value and local changes an unrelated local variable, so a
     * commit can change the stubbing or only other code.
     */
    private fun fooTest(stub: Int, local: Int) = test to """
        package p;
        import static org.mockito.Mockito.*;
        public class FooTest {
            @org.junit.Test
            public void total() {
                Bar bar = mock(Bar.class);
                when(bar.get()).thenReturn($stub);
                int x = $local;
                org.junit.Assert.assertEquals(2, new Foo(bar).total());
            }
        }
    """.trimIndent()
    /**
     * add changes only the return expression of the class under test.
     */
    private fun foo(add: Int) = cut to "package p;\npublic class Foo {\n    private final Bar bar;\n" +
        "    public Foo(Bar bar) { this.bar = bar; }\n    public int total() { return bar.get() + $add; }\n}\n"

    @Test
    fun `extract-benchmark-changes writes a row and a diff for a stub change since the year`() {
        commit(2015, "start", "src/main/java/p/Bar.java" to "package p;\npublic interface Bar { int get(); }\n", foo(1), fooTest(1, 1))
        val cutCommit = commit(2015, "cut change", foo(2))
        // This changes the stubbing, but in 2016, before --year-since 2017, so it gives no row.
        commit(2016, "old stub change", fooTest(2, 1))
        val stubCommit = commit(2019, "stub change", fooTest(3, 1))
        // This changes only the local variable, which is not a stubbing change, so it gives no
        // row.
        commit(2019, "other change", fooTest(3, 2))
        val out = createTempDirectory("changes")

        rootCommand().parse(listOf("extract-benchmark-changes", "--git-dir", "$dir/.git", "--parallelism", "1",
            "--output-dir", out.toString(), "--year-since", "2017"))

        val rows = CSVFormat.DEFAULT.parse(out.resolve("changes.csv").reader()).records.map { it.toList() }
        // The single row holds the stub commit and its message, the class-under-test commit and
        // its message, the test path, the class path and the test method.
        assertEquals(listOf(listOf(stubCommit.name, "stub change", cutCommit.name, "cut change", test, cut, "total")), rows)
        val diff = out.resolve("diff").listDirectoryEntries().single()
        // The diff file name is made of the test class, the method and the stub commit id.
        assertEquals("FooTest_total_${stubCommit.name}.diff", diff.name)
        assertTrue(diff.readText().contains("-        when(bar.get()).thenReturn(2);\n+        when(bar.get()).thenReturn(3);"))
    }

    @Test
    fun `the class under test's commit is found by diffing each commit with its parent`() {
        val start = commit(2015, "start", "src/main/java/p/Bar.java" to "package p;\npublic interface Bar { int get(); }\n", foo(1), fooTest(1, 1))
        val cutCommit = commit(2016, "cut change", foo(2))
        // The name of the current branch is saved so the test can return to it after making the
        // side branch from start.
        val main = git.repository.branch
        git.checkout().setCreateBranch(true).setName("side").setStartPoint(start).call()
        val side = commit(2016, "side change", "src/main/java/p/Baz.java" to "package p;\nclass Baz {}\n")
        git.checkout().setName(main).call()
        // Newest first, the walk gives "other change", "side change", "cut change": the first two
        // are adjacent but not parent and child, and their trees differ in Foo.java.
        commit(2017, "other change", "src/main/java/p/Qux.java" to "package p;\nclass Qux {}\n")
        val stubCommit = commit(2019, "stub change", fooTest(3, 1))
        // The merge brings "side change" into the history, so the walk sees it between "other
        // change" and "cut change".
        git.merge().include(side).setMessage("merge").call()
        val out = createTempDirectory("changes")

        rootCommand().parse(listOf("extract-benchmark-changes", "--git-dir", "$dir/.git", "--parallelism", "1",
            "--output-dir", out.toString(), "--year-since", "2018"))

        val rows = CSVFormat.DEFAULT.parse(out.resolve("changes.csv").reader()).records.map { it.toList() }
        // The row names cut change, not side change or other change, as the commit of the class
        // under test.
        assertEquals(listOf(listOf(stubCommit.name, "stub change", cutCommit.name, "cut change", test, cut, "total")), rows)
    }

    @Test
    fun `only methods whose stubbing changed are reported`() {
        fun methods(n: Int) = test to """
            class FooTest {
                void value() { when(bar.get()).thenReturn($n); }
                void thrown() { when(bar.get()).thenThrow(new IllegalStateException("$n")); }
                void argument() { when(bar.get($n)).thenReturn(0); }
                void doReturned() { doReturn($n).when(bar).get(); }
                void asserted() { assertEquals($n, foo.total()); }
                void local() { int x = $n; foo.total(x); }
            }
        """.trimIndent()
        val before = commit(2019, "before", methods(1))
        val after = commit(2019, "after", methods(2))
        // This scans the one changed file between the two trees into a single diff entry.
        // NullOutputStream discards the formatted text, since only the entry is needed.
        val entry = DiffFormatter(NullOutputStream.INSTANCE)
            .apply { setRepository(git.repository) }
            .use { it.scan(before.tree, after.tree) }.single()

        val methods = ExtractChanges().stubChangedMethods(git.repository, entry)

        // The four expected methods change something inside a when or doReturn stubbing. asserted
        // and local change only other code.
        assertEquals(setOf("value", "thrown", "argument", "doReturned"), methods.toSet())
    }

    @Test
    fun `a test names its class under test under src main java`() {
        // src/test/java becomes src/main/java and a Test suffix, Tests suffix or Test prefix is
        // dropped, while any module folder before src stays.
        assertEquals("m/src/main/java/p/Foo.java", possibleClassUnderTest("m/src/test/java/p/FooTest.java"))
        assertEquals("src/main/java/p/Foo.java", possibleClassUnderTest("src/test/java/p/FooTests.java"))
        assertEquals("src/main/java/p/Foo.java", possibleClassUnderTest("src/test/java/p/TestFoo.java"))
    }
}
