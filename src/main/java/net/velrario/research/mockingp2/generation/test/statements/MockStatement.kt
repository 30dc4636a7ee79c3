/*
 * Defines a test step whose variable holds a mock of a non-final class type. The companion object
 * is the generator: when a request allows mocks and names a non-final class type, it appends a new
 * MockStatement to the test case and returns its variable. At run time the mock comes from a
 * reflective call; generateValueCode emits the matching source text.
 */
package net.velrario.research.mockingp2.generation.test.statements

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.ValueGenerator
import net.velrario.research.mockingp2.generation.test.ValuePopulationRequest
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.GeneratedMockObject
import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericClassType

@Serializable
data class MockStatement(
    val type: GenericClassType,
    override val uniqueId: Int = GenerationConfig.generateId()
) :
    DefinitionStatement() {
    /**
     * The variable reuses this statement's type and uniqueId.
     */
    override val variable: MockObject = GeneratedMockObject(type, uniqueId)

    override val parameters: List<Variable> = listOf()

    override fun generateValue(environment: ExecutionEnvironment): Any {
        val mockitoInvoker = environment.mockitoInvoker
        // A null receiver means the reflected mock method must be static; the class is resolved
        // through the environment's loader.
        return mockitoInvoker.mockMethod.invoke(null, type.getJvmClass(environment.classLoader)) as Any
    }

    override fun isMutable(): Boolean = false

    override fun mutate(chromosome: TestCase): Nothing {
        throw IllegalStateException("Can not mutate a ${this::type}")
    }

    /**
     * No parameters need remapping; the default argument draws a fresh id, so the clone is never
     * equal to the original.
     */
    override fun clone(variableMap: Map<Variable, Variable>): MockStatement = MockStatement(type)

    override fun toString(): String = "mock($type)"

    override fun generateValueCode(variableNames: Map<Variable, String>): String =
        "mock(${type.rawTypeName.replace("$", ".")}.class)"

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is MockStatement) return false

        // Identity is the uniqueId alone; type is ignored, matching hashCode.
        if (uniqueId != other.uniqueId) return false

        return true
    }

    override fun hashCode(): Int = uniqueId

    companion object : ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean = request.allowMock &&
                                                                              (request.requestedType as? GenericClassType)?.isFinal == false

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            if (request.requestedType !is GenericClassType) throw IllegalStateException("Can only mock class type.")

            val statement = MockStatement(request.requestedType)
            targetTestCase.addStatement(statement)
            return statement.variable
        }
    }
}
