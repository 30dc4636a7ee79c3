/*
 * Builds a stubbing argument matcher that accepts any value of one type, both as source text for a
 * generated test and as a live matcher call during execution. It holds no variables, so cloning
 * ignores the variable map, and both paths choose a primitive-specific matcher before falling back
 * to the generic one.
 */
package net.velrario.research.mockingp2.generation.test.stubbing.argumentmatchers

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.typing.TypeVariable

@Serializable
data class AnyArgumentMatcher(override val type: GenericType) : ArgumentMatcher() {
    override val parameters: List<Variable>
        get() = emptyList()

    /**
     * No parameters exist to remap, so only the type is carried over.
     */
    override fun clone(variableMap: Map<Variable, Variable>): AnyArgumentMatcher
        = AnyArgumentMatcher(type)

    override fun generateCode(variableNames: Map<Variable, String>): String {
        // A primitive raw name gets its first letter uppercased, so "int" becomes "anyInt()".
        return if (type.rawTypeName in GenericType.primitiveTypes.keys.filter { it.isPrimitive }.map { it.name }) {
            // Mockito has specialized matchers for primitive types, e.g., "anyInt"
            val typeStr = type.rawTypeName.replaceFirstChar { if (it.isLowerCase()) it.uppercase() else it.toString() }
            "any$typeStr()"
        } else {
            // A nested class name like "a.B$C" becomes "(a.B.C)any()", a cast that fixes the type
            // of the generic matcher.
            if (type is TypeVariable) {
                // No type information, return the most anonymous "any()"
                "any()"
            } else {
                // Add type information
                "(" + type.rawTypeName.replace("$", ".") + ")any()"
            }
        }
    }

    /**
     * Each branch invokes a static method with a null receiver, matching the type by equality
     * against the fixed primitive types; any other type, including boxed or generic ones, uses the
     * plain any matcher.
     */
    override fun reportMatcher(environment: ExecutionEnvironment) {
        if (type == GenericType.booleanType) {
            environment.mockitoInvoker.anyBooleanMethod.invoke(null)
        } else if (type == GenericType.byteType) {
            environment.mockitoInvoker.anyByteMethod.invoke(null)
        } else if (type == GenericType.charType) {
            environment.mockitoInvoker.anyCharMethod.invoke(null)
        } else if (type == GenericType.shortType) {
            environment.mockitoInvoker.anyShortMethod.invoke(null)
        } else if (type == GenericType.intType) {
            environment.mockitoInvoker.anyIntMethod.invoke(null)
        } else if (type == GenericType.longType) {
            environment.mockitoInvoker.anyLongMethod.invoke(null)
        } else if (type == GenericType.floatType) {
            environment.mockitoInvoker.anyFloatMethod.invoke(null)
        } else if (type == GenericType.doubleType) {
            environment.mockitoInvoker.anyDoubleMethod.invoke(null)
        } else {
            environment.mockitoInvoker.anyMethod.invoke(null)
        }
    }
}
