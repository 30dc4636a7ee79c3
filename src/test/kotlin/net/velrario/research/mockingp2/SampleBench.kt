package net.velrario.research.mockingp2

import java.nio.file.Path
import kotlin.io.path.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.createTempFile
import kotlin.io.path.writeText
import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.statements.LiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.StubStatement
import net.velrario.research.mockingp2.generation.test.stubbing.CallMatcher
import net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers.EqualsArgumentMatcher
import net.velrario.research.mockingp2.generation.test.stubbing.reactions.ReturnReaction
import net.velrario.research.mockingp2.generation.test.variables.RootMockObject
import net.velrario.research.mockingp2.generation.typing.GenericClassType
import net.velrario.research.mockingp2.generation.typing.GenericMethod
import net.velrario.research.mockingp2.generation.typing.GenericType
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * The sample benchmark of src/test/data: one entry, demo/cart, whose test lost the stubbing of its
 * PriceService mock. Its libs/ come from target/sample-libs, which the build fills.
 */
object SampleBench {
    /** A fresh copy of the benchmark folder, with the entry's libs. */
    fun copy(): Path {
        // Each call makes a new copy, so tests that compile into or write to a copy do not affect
        // one another.
        val bench = createTempDirectory("bench")
        Path("src/test/data/bench").toFile().copyRecursively(bench.toFile())
        val libs = bench.resolve("demo/cart/libs").createDirectories()
        // Only .jar files are copied. Listing fails if target/sample-libs does not exist.
        Path("target/sample-libs").listDirectoryEntries("*.jar").forEach { it.copyTo(libs.resolve(it.name)) }
        return bench
    }

    /** An entry instrumented by the program, shared by the tests that only read it. */
    val instrumentedEntry: Path by lazy {
        // Instrumented once per test JVM, on first use. Tests must only read it, as all of them
        // share it.
        copy().resolve("demo/cart").also { run("instrument-benchmark", "--input-dir", it.toString()) }
    }

    /** An id list or tasks CSV with the given rows, such as "1,demo,cart". */
    fun idList(vararg rows: String): Path =
        createTempFile("ids", ".csv").apply { writeText((listOf("id,project,entryId") + rows).joinToString("\n", postfix = "\n")) }

    /**
     * A results folder whose demo/cart/result.yml stubs the mock named [mock] to return 1 for
     * "apple", as mock-gen writes it.
     */
    fun results(mock: String = "prices"): Path {
        val priceService = GenericClassType("demo.PriceService", listOf(), false)
        val price = LiteralStatement(GenericType.intType, "1")
        val item = LiteralStatement(GenericType.stringType, "apple")
        val priceOf = GenericMethod(priceService, "priceOf", false, listOf(), listOf(GenericType.stringType), GenericType.intType)
        // The mock name must match the local variable in CartTest, "prices". Any other name leaves
        // the generated code uncompilable, which CompileCommandsTest relies on.
        val matcher = CallMatcher(RootMockObject(priceService, mock), priceOf, mutableListOf(EqualsArgumentMatcher(item.variable)))
        val statements = listOf(price, item, StubStatement(matcher, mutableListOf(ReturnReaction(price.variable))))
        // 3 iterations and 12 seconds, in the positions MutationEvalTest's result helper names.
        val result = GenerationResult("demo.CartTest", "total", statements, TestCase.generateCode(statements), 3, 12, setOf(1))
        val results = createTempDirectory("results")
        // The path demo/cart matches the project and entryId of the id-list row.
        results.resolve("demo/cart").createDirectories().resolve("result.yml").writeText(result.toYamlString())
        return results
    }

    /** Runs the program's root command as the start does, but lets errors reach the test. */
    fun run(vararg args: String) = rootCommand().parse(args.toList())
}
