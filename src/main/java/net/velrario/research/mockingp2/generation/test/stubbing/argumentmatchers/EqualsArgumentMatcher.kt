/*
 * Matches a mocked call's argument by equality with one test variable, both when a stub is run and
 * when test source is emitted. At run time it looks up the variable's current value and reports it
 * through a reflective eq overload, chosen by the variable's declared type. In generated code it
 * writes eq around the variable's assigned name. Cloning remaps the variable so that a copied test
 * gets its own matcher.
 */
package net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers

import kotlinx.serialization.Serializable

import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType

@Serializable
data class EqualsArgumentMatcher(
    val variable: Variable
) : ArgumentMatcher() {
    override val type: GenericType
        get() = variable.type

    override fun clone(variableMap: Map<Variable, Variable>): EqualsArgumentMatcher {
        // getValue throws if the variable has no mapping, so the map must cover every parameter.
        return EqualsArgumentMatcher(variableMap.getValue(variable))
    }

    override fun reportMatcher(environment: ExecutionEnvironment) {
        // The variable must already hold a value in the environment, or getValue throws.
        val value = environment.localVariables.getValue(variable)
        val type = variable.type

        // Primitive types go through the matching primitive eq overload.
        if (type == GenericType.booleanType) {
            // A null receiver means the eq overloads are called as static methods. The cast throws
            // if the stored value is not of the matching boxed class.
            environment.mockitoInvoker.eqBooleanMethod.invoke(null, value as Boolean)
        } else if (type == GenericType.byteType) {
            environment.mockitoInvoker.eqByteMethod.invoke(null, value as Byte)
        } else if (type == GenericType.charType) {
            environment.mockitoInvoker.eqCharMethod.invoke(null, value as Char)
        } else if (type == GenericType.shortType) {
            environment.mockitoInvoker.eqShortMethod.invoke(null, value as Short)
        } else if (type == GenericType.intType) {
            environment.mockitoInvoker.eqIntMethod.invoke(null, value as Int)
        } else if (type == GenericType.longType) {
            environment.mockitoInvoker.eqLongMethod.invoke(null, value as Long)
        } else if (type == GenericType.floatType) {
            environment.mockitoInvoker.eqFloatMethod.invoke(null, value as Float)
        } else if (type == GenericType.doubleType) {
            environment.mockitoInvoker.eqDoubleMethod.invoke(null, value as Double)
        } else {
            // Every other type, reference types included, uses the generic overload with the value
            // as it is.
            environment.mockitoInvoker.eqMethod.invoke(null, value)
        }
    }

    /**
     * Equality and the hash rest on the variable alone, so matchers on the same variable compare
     * equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as EqualsArgumentMatcher

        if (variable != other.variable) return false

        return true
    }

    override fun hashCode(): Int {
        return variable.hashCode()
    }

    override val parameters: List<Variable>
        get() = listOf(variable)

    override fun generateCode(variableNames: Map<Variable, String>): String {
        // For example, a variable named x yields eq(x).
        return "eq(${variableNames.getValue(variable)})"
    }
}
