/*
 * Represents a test-case statement that defines a local variable of a given type holding null. Its
 * variable carries the statement's own uniqueId, and it has no parameters and cannot be mutated.
 * The companion acts as a value generator: it sometimes answers a population request by appending
 * a NullStatement to the test case and handing back its variable.
 */
package net.velrario.research.mockingp2.generation.test.statements

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.ValueGenerator
import net.velrario.research.mockingp2.generation.test.ValuePopulationRequest
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.LocalVariable
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType

/**
 * A statement explicitly setting the target variable to `null`
 */
@Serializable
data class NullStatement(
    val type: GenericType,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    /**
     * The variable reuses the statement's uniqueId, so a statement and its variable share one id.
     */
    override val variable = LocalVariable(type, uniqueId)
    override val parameters: List<Variable> = emptyList()

    override fun isMutable(): Boolean = false

    /**
     * Always throws, since isMutable returns false.
     */
    override fun mutate(chromosome: TestCase): Nothing =
        throw IllegalStateException("Can not mutate a ${this::type}")

    override fun generateValue(environment: ExecutionEnvironment): Any? {
        // Construct a null value, with a "cast" just for type safety
        return type.getJvmClass(environment.classLoader).cast(null)
    }

    /**
     * No parameters exist, so variableMap is ignored; the copy gets a fresh id and therefore is
     * not equal to this statement.
     */
    override fun clone(variableMap: Map<Variable, Variable>): NullStatement =
        NullStatement(type)

    override fun toString(): String = "null"

    override fun generateValueCode(variableNames: Map<Variable, String>): String {
        return "null"
    }

    /**
     * Equality and hashCode depend only on uniqueId; two null statements of different types with
     * the same id compare equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullStatement) return false
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int {
        return uniqueId
    }

    companion object: ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean = with(request) {
            // The random draw happens only when allowMock is true. It then passes about 5% of the
            // time, and only for non-literal types or the string type.
            allowMock && GenerationConfig.random.nextDouble() < 0.05 && (!requestedType.isLiteralTypes() || requestedType.isStringType())
        }

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            val statement = NullStatement(request.requestedType)

            targetTestCase.addStatement(statement)

            return statement.variable
        }
    }
}
