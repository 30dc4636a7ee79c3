/*
 * Checks the rules a TestCase keeps under its search operators. Stubbed cases are built from the
 * SampleSearch seed after one run. The main rule, checked by assertDefinitionsBeforeUses, is that
 * each non-predefined parameter is defined by an earlier statement and that nothing is defined
 * twice. That rule is checked after clone, crossover, mutate, pruning with re-execution, and a
 * protobuf round trip. Further tests cover crossover's rebinding of donor variables, class-literal
 * mutation, how GenericType.parse names types, and a GenerationResult round trip through YAML.
 */
package net.velrario.research.mockingp2.generation.test

import com.charleskorn.kaml.Yaml
import java.util.concurrent.Semaphore
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromByteArray
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToByteArray
import kotlinx.serialization.protobuf.ProtoBuf
import net.velrario.research.mockingp2.generation.GenerationResult
import net.velrario.research.mockingp2.generation.test.statements.ClassLiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.DefinitionStatement
import net.velrario.research.mockingp2.generation.test.statements.StubStatement
import net.velrario.research.mockingp2.generation.test.variables.PredefinedVariable
import net.velrario.research.mockingp2.generation.typing.GenericType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class TestCaseRulesTest {
    /** A case with stubs of every method the sample's mock received, mutated a few times. */
    private fun stubbed(): TestCase {
        val seed = SampleSearch.seed()
        // The first run registers the mock's invoked methods, which stubbing draws from.
        seed.runtimeData
        // The seed is cloned, so the seed keeps no statements and its recorded run stays as it is.
        return seed.clone().apply {
            stubRandomMethod()
            repeat(3) { mutateStatement() }
        }
    }

    /** Every parameter is predefined or defined by an earlier statement, and each once. */
    private fun assertDefinitionsBeforeUses(testCase: TestCase) {
        // Each statement's parameters are checked only against variables defined by the statements
        // before it, so a use that comes before its definition fails.
        val defined = mutableListOf<Any>()
        testCase.stubStatements.forEach { stmt ->
            stmt.parameters.filterNot { it is PredefinedVariable }.forEach { assertTrue(it in defined, "$it used before defined in\n$testCase") }
            if (stmt is DefinitionStatement) defined += stmt.variable
        }
        // If any variable were defined twice, distinct() would shrink the list.
        assertEquals(defined.size, defined.distinct().size)
    }

    @Test
    fun `clone, crossover, mutate and prune keep every definition before its uses`() {
        val a = stubbed()
        val b = stubbed()
        assertTrue(a.stubStatements.any { it is StubStatement })

        val clone = a.clone()
        // A clone must generate exactly the same code as its source.
        assertEquals(a.generateCode(), clone.generateCode())
        clone.crossover(b)
        assertDefinitionsBeforeUses(clone)
        repeat(10) {
            val child = clone.clone()
            child.mutate()
            assertDefinitionsBeforeUses(child)
        }
        runBlocking { clone.pruneUnusedStubs(reExec = true) }
        assertDefinitionsBeforeUses(clone)
        val reactions = clone.stubStatements.filterIsInstance<StubStatement>().flatMap { it.reactions }.map { it.uniqueId }
        // Every reaction that survives pruning must appear among the reactions the run used.
        assertTrue(clone.runtimeData.usedReactions.containsAll(reactions), "unused reactions kept in\n$clone")
    }

    @Test
    fun `crossover points the donor's stubs at this case's own mocks`() {
        val a = stubbed()
        val b = stubbed()
        // Each of b's stubs comes over with probability 1/2, so ten tries bring over at least one.
        repeat(10) {
            val child = a.clone().apply { crossover(b) }
            val own = child.rootMockObjects + child.capturedVariables
            val predefined = child.stubStatements.flatMap { it.parameters }.filterIsInstance<PredefinedVariable>()
            // The check uses identity (===), so a donor variable that is merely equal to one of
            // the child's own still fails.
            assertTrue(predefined.all { p -> own.any { it === p } }, "a variable of the donor in\n$child")
        }
    }

    @Test
    fun `a mutated class literal's variable has the class of its new type`() {
        // The literal starts as the class of Semaphore and is mutated with the seed as its
        // context.
        val literal = ClassLiteralStatement(GenericType.parse<Semaphore>())
        literal.mutate(SampleSearch.seed())
        // After mutation, the variable's type must still print the same as the class type built
        // from the literal's new type.
        assertEquals(literal.type.createClassType().toString(), literal.variable.type.toString())
    }

    private class Box<T>

    @Suppress("unused")
    private fun boxOfString(): Box<String> = Box()

    @Test
    fun `parsing a parameterized type leaves its raw class as declared`() {
        val boxOfString = javaClass.getDeclaredMethod("boxOfString").genericReturnType
        assertEquals("${Box::class.java.name}<java.lang.String>", GenericType.parse(boxOfString).toString())
        assertEquals("${Box::class.java.name}<T>", GenericType.parse(Box::class.java).toString())
    }

    @Test
    fun `a test case keeps its code through protobuf and a result through YAML`() {
        val testCase = stubbed()
        val code = testCase.generateCode()

        // Decoding from protobuf must rebuild statements that give the same code and still keep
        // definitions before uses.
        val decoded = ProtoBuf.decodeFromByteArray<TestCase>(ProtoBuf.encodeToByteArray(testCase))
        assertEquals(code, decoded.generateCode())
        assertDefinitionsBeforeUses(decoded)

        val result = GenerationResult.create(testCase, 3, 10)
        val read = Yaml.default.decodeFromString<GenerationResult>(result.toYamlString())
        assertEquals(code, read.generatedCode)
        // The code regenerated from the stored setup statements must match the code stored in the
        // result.
        assertEquals(code, TestCase.generateCode(read.setupStatements))
        // All the equalities above would hold trivially for empty code, so the stubbed case must
        // generate some.
        assertNotEquals("", code)
    }
}
