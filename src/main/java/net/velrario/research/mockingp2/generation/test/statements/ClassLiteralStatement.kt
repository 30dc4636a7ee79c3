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
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

@Serializable
data class ClassLiteralStatement(
    var type: GenericType,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    /**
     * The variable is fixed at construction from the type passed in, so a later mutate that
     * reassigns type leaves the variable's class type unchanged.
     */
    override val variable: Variable = LocalVariable(type.createClassType(), uniqueId)

    override val parameters: List<Variable> = listOf()

    override fun generateValue(environment: ExecutionEnvironment): Class<*> = type.getJvmClass(environment.classLoader)

    /**
     * A fresh uniqueId is drawn rather than copied, and variableMap is unused because this
     * statement reads no other variables.
     */
    override fun clone(variableMap: Map<Variable, Variable>): ClassLiteralStatement = ClassLiteralStatement(type)

    override fun isMutable(): Boolean = true
    override fun mutate(chromosome: TestCase) {
        type = APICallPool.nominateClassType()
    }

    override fun generateValueCode(variableNames: Map<Variable, String>): String {
        // Nested binary names such as Outer$Inner become Outer.Inner.class, the source form of a
        // nested class literal.
        return "${type.rawTypeName.replace("$", ".")}.class"
    }

    companion object : ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean =
            request.requestedType.isClassType()

        /**
         * The requested class type is only checked for applicability; the literal's type is
         * nominated independently from APICallPool.
         */
        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            val type = APICallPool.nominateClassType()
            val classLiteralStmt = ClassLiteralStatement(type)
            targetTestCase.addStatement(classLiteralStmt)
            return classLiteralStmt.variable
        }

    }
}
