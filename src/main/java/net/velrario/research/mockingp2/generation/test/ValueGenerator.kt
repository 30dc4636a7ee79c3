/*
 * Defines how a generator produces a Variable for a ValuePopulationRequest inside a TestCase, and
 * lists the statement companions that act as generators. A caller checks isApplicable before
 * asking that generator for a value. The argument helper goes back through TestCase.populateValue,
 * so generators can nest.
 */
package net.velrario.research.mockingp2.generation.test

import net.velrario.research.mockingp2.generation.test.statements.ArrayStatement
import net.velrario.research.mockingp2.generation.test.statements.ClassLiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.ConstructorStatement
import net.velrario.research.mockingp2.generation.test.statements.FieldReadStatement
import net.velrario.research.mockingp2.generation.test.statements.LiteralStatement
import net.velrario.research.mockingp2.generation.test.statements.MethodCallStatement
import net.velrario.research.mockingp2.generation.test.statements.MockStatement
import net.velrario.research.mockingp2.generation.test.statements.NullStatement
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericInvokable

interface ValueGenerator {
    fun isApplicable(request: ValuePopulationRequest): Boolean

    fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable

    /**
     * Builds one argument per parameter type, in parameter order, with fixed flags true and false
     * and the depth lowered by one; no parameters gives an empty list.
     */
    fun GenericInvokable.populateArguments(targetTestCase: TestCase, recursionDepth: Int): List<Variable> =
        parameterTypes.map { targetTestCase.populateValue(it, true, false, recursionDepth - 1) }

    companion object {
        /**
         * Every statement kind's companion object serves as its generator.
         */
        val knownGenerators : List<ValueGenerator> = listOf(
            ArrayStatement.Companion,
            ClassLiteralStatement.Companion,
            ConstructorStatement.Companion,
            FieldReadStatement.Companion,
            LiteralStatement.Companion,
            MethodCallStatement.Companion,
            MockStatement.Companion,
            NullStatement.Companion,
        )
    }
}
