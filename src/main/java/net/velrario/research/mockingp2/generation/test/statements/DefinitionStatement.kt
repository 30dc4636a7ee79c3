package net.velrario.research.mockingp2.generation.test.statements

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable

/**
 * A statement that defines a new variable.
 */
@Serializable
sealed class DefinitionStatement : Statement() {
    /**
     * The variable being defined by the statement
     */
    abstract val variable: Variable

    override fun execute(environment: ExecutionEnvironment) {
        // If any parameter has no value in the environment yet, the statement is skipped silently,
        // so the variable stays undefined and later statements that depend on it are skipped too.
        if (parameters.any { !environment.localVariables.containsKey(it) })
            return
        environment.localVariables[variable] = generateValue(environment)
    }

    override fun generateCode(variableNames: Map<Variable, String>): String {
        val builder = StringBuilder()
        // Nested class names use "$" in raw type names, so it becomes "." to give a Java source
        // type name.
        builder.append(variable.type.rawTypeName.replace("$", "."))
        builder.append(" ")
        // Throws if the variable has no assigned name.
        builder.append(variableNames.getValue(variable))
        builder.append(" = ")
        builder.append(generateValueCode(variableNames))
        builder.append(";")
        return builder.toString()
    }

    /**
     * Generate the code for the right-hand side
     */
    abstract fun generateValueCode(variableNames: Map<Variable, String>): String

    /**
     * Generate the variable value to be assigned.
     */
    protected abstract fun generateValue(environment: ExecutionEnvironment): Any?

    /**
     * Clone the statement with a new variable map.
     */
    abstract override fun clone(variableMap: Map<Variable, Variable>): DefinitionStatement
}
