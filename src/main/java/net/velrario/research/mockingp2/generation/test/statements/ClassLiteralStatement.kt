/*
 * Defines a test variable holding the Java Class object for a generic type. When executed, the
 * statement resolves the type through the environment's class loader. In source it renders as a
 * `.class` literal, and mutation swaps in a type nominated from APICallPool. The companion serves
 * as a ValueGenerator that answers class-type requests by adding such a statement to a test case
 * and returning its variable.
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
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

@Serializable
data class ClassLiteralStatement(
    var type: GenericType,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    /**
     * The variable holds the class type of [type]; mutate replaces it along with the type.
     */
    override var variable: Variable = LocalVariable(type.createClassType(), uniqueId)
        /**
         * Only mutate reassigns it, which keeps the variable's class type in step with type.
         */
        private set

    /**
     * The statement depends on no other variables, so it has nothing to remap.
     */
    override val parameters: List<Variable> = listOf()

    override fun generateValue(environment: ExecutionEnvironment): Class<*> = type.getJvmClass(environment.classLoader)

    /**
     * The copy takes a fresh uniqueId from the default, so its variable is a new LocalVariable.
     */
    override fun clone(variableMap: Map<Variable, Variable>): ClassLiteralStatement = ClassLiteralStatement(type)

    override fun isMutable(): Boolean = true
    override fun mutate(chromosome: TestCase) {
        type = APICallPool.nominateClassType()
        // The uniqueId is kept, so the statement keeps its identity while its variable's type
        // changes.
        variable = LocalVariable(type.createClassType(), uniqueId)
    }

    override fun generateValueCode(variableNames: Map<Variable, String>): String {
        // Raw names mark nested classes with '$', so a.Outer$Inner becomes a.Outer.Inner.class.
        return "${type.rawTypeName.replace("$", ".")}.class"
    }

    companion object : ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean =
            request.requestedType.isClassType()

        /**
         * A requested Class of a materialized type gets that type's literal; otherwise the
         * literal's type is nominated from APICallPool.
         */
        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            // A raw Class, several parameters or an unmaterialized parameter all fall back to
            // nomination, while Class<String> yields String.
            val type = request.requestedType.typeParameters.singleOrNull()?.takeIf { it.isMaterialized() }
                ?: APICallPool.nominateClassType()
            val classLiteralStmt = ClassLiteralStatement(type)
            targetTestCase.addStatement(classLiteralStmt)
            return classLiteralStmt.variable
        }

    }
}
