package net.velrario.research.mockingp2.generation.test.variables

/**
 * A variable defined by the developer's test: it keeps its name in generated code and has no
 * generating statement in a test case.
 */
interface PredefinedVariable {
    /**
     * Written as is into generated code, so it must be a valid Java identifier.
     */
    val variableName: String
}
