/*
 * Compiles small Java classes with javax.validation annotations through the JDK's system compiler
 * and checks the constraint rules derived from their fields. One test runs infer-constraints and
 * reads its log lines from a captured System.out. The other calls extractConstraints on one class
 * file and compares each rule's text.
 */
package net.velrario.research.mockingp2.constraints

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import javax.tools.ToolProvider
import kotlin.io.path.createDirectories
import kotlin.io.path.createTempDirectory
import kotlin.io.path.toPath
import kotlin.io.path.writeText
import net.velrario.research.mockingp2.rootCommand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InferConstraintsTest {
    /** Compiles [sources] (class name to body, in package q) with validation-api on the class path. */
    private fun compile(vararg sources: Pair<String, String>): Path {
        val dir = createTempDirectory("constraints")
        val files = sources.map { (name, body) ->
            dir.resolve("src/q/$name.java").apply { parent.createDirectories() }
                .apply { writeText("package q;\nimport javax.validation.constraints.*;\npublic class $name {\n$body\n}\n") }
                .toString()
        }
        // This finds the jar or folder that holds the validation API on this test's class path, so
        // javac can resolve the annotations.
        val api = javax.validation.constraints.NotNull::class.java.protectionDomain.codeSource.location.toURI().toPath()
        val javac = ToolProvider.getSystemJavaCompiler()
        // javac.run returns 0 on success, and its null streams leave messages on the standard
        // streams.
        assertEquals(0, javac.run(null, null, null, "-cp", api.toString(), "-d", "$dir/classes", *files.toTypedArray()))
        return dir.resolve("classes")
    }

    @Test
    fun `infer-constraints logs one line per constraint of a field`() {
        val classes = compile("Person" to "@NotNull String name; String plain;", "Plain" to "int x;")
        val stdout = System.out
        val log = ByteArrayOutputStream()
        // Only output written while System.out is swapped lands in the buffer. The finally block
        // restores the stream even if the command throws.
        System.setOut(PrintStream(log, true))
        try {
            rootCommand().parse(listOf("infer-constraints", "--class-path", classes.toString()))
        } finally {
            System.setOut(stdout)
        }

        val lines = log.toString().lines().filter { "InferConstraintsCommand - " in it }
        // Only Person.name has a constraint, so plain and Plain.x give no line, and NotNull gives
        // an empty rule text.
        assertEquals(listOf("q/Person::name,NotNullRule,\"\""), lines.map { it.substringAfter("InferConstraintsCommand - ") })
    }

    @Test
    fun `each constraint gives its rule text`() {
        val classes = compile("Limits" to """
            @Min(2) int min;
            @Max(9) long max;
            @Min(message = "at least 3", value = 3) Integer minWithMessage;
            @Size(min = 2, max = 5) String size;
            @Size(max = 4) String sizeMax;
            @Size(min = 3) String sizeMin;
            @Size String sizeAny;
        """.trimIndent())

        val rules = InferConstraintsCommand().extractConstraints(classes.resolve("q/Limits.class")).map { it.toString() }

        // Min and Max give an open-ended range as doubles. Size gives a length pattern where a
        // missing min is 0 and a missing max is left open, so @Size(max = 4) becomes .{0,4}.
        assertEquals(listOf(
            "q/Limits::min,RangeConstraintRule,\"2.0,\"",
            "q/Limits::max,RangeConstraintRule,\",9.0\"",
            "q/Limits::minWithMessage,RangeConstraintRule,\"3.0,\"",
            "q/Limits::size,PatternRule,\".{2,5}\"",
            "q/Limits::sizeMax,PatternRule,\".{0,4}\"",
            "q/Limits::sizeMin,PatternRule,\".{3,}\"",
            "q/Limits::sizeAny,PatternRule,\".{0,}\"",
        ), rules)
    }
}
