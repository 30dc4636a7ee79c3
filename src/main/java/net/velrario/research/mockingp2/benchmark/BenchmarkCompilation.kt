package net.velrario.research.mockingp2.benchmark

import java.nio.file.Files
import net.velrario.research.mockingp2.generation.JavaCompiler
import net.velrario.research.mockingp2.utils.use
import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath

private const val DEV_STUB_BEGIN = "// dev-stub-begin"
private const val DEV_STUB_END = "// dev-stub-end"
private const val MOCKITO_STATIC_IMPORT = "import static org.mockito.Mockito.*;"

private val fs: FileSystem by lazy { FileSystem.SYSTEM }

private fun Path.libraryJars(): List<Path> =
    fs.listOrNull(this / "libs").orEmpty().filter { it.name.endsWith(".jar") }

/** Path of the test's source file relative to a source root, e.g. `a/b/CTest.java`. */
private val BenchmarkEntry.testSourceFile: String
    get() = testClass.replace('.', '/') + ".java"

/**
 * Compiles the entry with `javac -g`: `src/main/java` into `target/classes` against the jars in `libs`,
 * then `src/test/java` into `target/test-classes` against the jars and `target/classes`.
 * A compile error throws [net.velrario.research.mockingp2.utils.ProcessExecutionException].
 */
@Suppress("UNUSED_PARAMETER")
fun compileBenchmark(entryDir: Path, entry: BenchmarkEntry) {
    val compiler = JavaCompiler()
    val libs = entryDir.libraryJars()
    val classes = entryDir / "target" / "classes"
    compiler.compile(entryDir / "src" / "main" / "java", libs, classes)
    compiler.compile(entryDir / "src" / "test" / "java", libs + classes, entryDir / "target" / "test-classes")
}

/**
 * Compiles the developer test with its stubbing switched back on (the lines between the dev-stub
 * markers uncommented) into `target/dev-test-classes`, under the test's own class name.
 * Needs `target/classes` from [compileBenchmark].
 */
fun compileDevTest(entryDir: Path, entry: BenchmarkEntry) {
    val devTestScript = entryDir.readTestScript(entry).replaceDevStubCode { _, _, lines ->
        lines.map { it.replaceFirst(Regex("^(\\s*)//"), "$1") }
    }
    // The source goes to a temporary root, so that javac finds it under its own file name.
    Files.createTempDirectory("dev-test-src").toOkioPath().use { sourceRoot ->
        entryDir.compileTestScript(entry, devTestScript, sourceRoot, "dev-test-classes")
    }
}

/**
 * Writes the test with [generatedCode] in place of the commented developer stubbing (and with
 * Mockito's static methods imported) to `src/gen-test`, and compiles it into
 * `target/gen-test-classes` under the test's own class name. A compile error throws
 * [net.velrario.research.mockingp2.utils.ProcessExecutionException] holding javac's output.
 * Needs `target/classes` from [compileBenchmark].
 */
fun compileGeneratedCode(entryDir: Path, entry: BenchmarkEntry, generatedCode: String) {
    val testScript = entryDir.readTestScript(entry)
    require(testScript.lines().any { it.trim() == DEV_STUB_BEGIN }) {
        "${entry.testClass} has no '$DEV_STUB_BEGIN' line to put the generated code at"
    }
    // The generated code goes into the first marked region only; any later region stays commented.
    val genTestScript = testScript
        .replaceDevStubCode { index, indent, lines ->
            if (index == 0) generatedCode.lines().filter { it.isNotBlank() }.map { indent + it } else lines
        }
        .withMockitoStaticImport()

    entryDir.compileTestScript(entry, genTestScript, entryDir / "src" / "gen-test", "gen-test-classes")
}

private fun Path.readTestScript(entry: BenchmarkEntry): String =
    fs.read(this / "src" / "test" / "java" / entry.testSourceFile) { readUtf8() }

/**
 * Writes [script] as the test's source file under [sourceRoot] and compiles it against the jars and
 * `target/classes` into `target/<outputDir>`.
 */
private fun Path.compileTestScript(entry: BenchmarkEntry, script: String, sourceRoot: Path, outputDir: String) {
    val sourceFile = sourceRoot / entry.testSourceFile
    fs.createDirectories(sourceFile.parent!!)
    fs.write(sourceFile) { writeUtf8(script) }
    JavaCompiler().compile(sourceRoot, libraryJars() + (this / "target" / "classes"), this / "target" / outputDir)
}

/**
 * The developer's stubbing: the lines between `// dev-stub-begin` and `// dev-stub-end`, each
 * without its leading `//`; empty when the script has no markers.
 */
fun String.extractDevStubCode(): String {
    val stubLines = mutableListOf<String>()
    replaceDevStubCode { _, _, lines -> lines.also { stubLines += it } }
    return stubLines.joinToString("\n") { it.trimStart().removePrefix("//").trim() }
}

/**
 * Replaces the lines of each region between the dev-stub marker lines (markers kept) by what
 * [transform] returns for the region's index, the begin marker's indentation and the region's
 * lines. A begin marker without an end marker leaves the rest of the script unchanged.
 */
private fun String.replaceDevStubCode(transform: (Int, String, List<String>) -> List<String>): String {
    val result = mutableListOf<String>()
    var region: MutableList<String>? = null
    var indent = ""
    var regionIndex = 0
    for (line in lines()) {
        val currentRegion = region
        if (currentRegion == null) {
            result += line
            if (line.trim() == DEV_STUB_BEGIN) {
                region = mutableListOf()
                indent = line.takeWhile { it.isWhitespace() }
            }
        } else if (line.trim() == DEV_STUB_END) {
            result += transform(regionIndex++, indent, currentRegion)
            result += line
            region = null
        } else {
            currentRegion += line
        }
    }
    region?.let { result += it }
    return result.joinToString("\n")
}

/** Adds `import static org.mockito.Mockito.*;` after the package declaration, unless present. */
private fun String.withMockitoStaticImport(): String {
    if (lines().any { it.trim() == MOCKITO_STATIC_IMPORT }) return this
    val lines = lines()
    val packageLine = lines.indexOfFirst { it.trimStart().startsWith("package ") }
    return (lines.take(packageLine + 1) + MOCKITO_STATIC_IMPORT + lines.drop(packageLine + 1)).joinToString("\n")
}
