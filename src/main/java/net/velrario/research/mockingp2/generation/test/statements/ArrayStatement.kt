/*
 * ArrayStatement defines an array local variable from element variables of the same test case. At
 * execution it reads each element's value from the environment's local variables and builds either
 * a primitive array or a reflectively created array of the loaded element class. When emitting
 * source code it writes a Java array initializer that names the element variables. Mutation adds
 * or removes one element. The companion builds a new array by populating up to four element
 * variables first and only then adding the array statement. Equality and hashing use uniqueId
 * alone.
 */
package net.velrario.research.mockingp2.generation.test.statements

import java.lang.reflect.Array
import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.ValueGenerator
import net.velrario.research.mockingp2.generation.test.ValuePopulationRequest
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.LocalVariable
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericArrayType
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.utils.removeRandom

@Serializable
data class ArrayStatement(
    val elementType: GenericType,
    private val elements: MutableList<Variable> = mutableListOf(),
    override val uniqueId: Int = GenerationConfig.generateId()
) :
    DefinitionStatement() {
    /**
     * The variable shares the statement's uniqueId, and its type is the array type of elementType.
     */
    override val variable: Variable = LocalVariable(elementType.createArrayType(), uniqueId)
    override val parameters: MutableList<Variable>
        get() = elements

    /**
     * getValue throws if an element variable has no value in the environment, so every element
     * must be defined before this runs.
     */
    override fun generateValue(environment: ExecutionEnvironment): Any {
        val actualValues = elements.map { environment.localVariables.getValue(it) }.toTypedArray()
        return when (elementType) {
            // Primitive types get their own branch so the result is a real primitive array,
            // because Class.cast on a primitive class rejects boxed values.
            GenericType.booleanType -> actualValues.map { it as Boolean }.toBooleanArray()
            GenericType.byteType -> actualValues.map { it as Byte }.toByteArray()
            GenericType.charType -> actualValues.map { it as Char }.toCharArray()
            GenericType.shortType -> actualValues.map { it as Short }.toShortArray()
            GenericType.intType -> actualValues.map { it as Int }.toIntArray()
            GenericType.longType -> actualValues.map { it as Long }.toLongArray()
            GenericType.floatType -> actualValues.map { it as Float }.toFloatArray()
            GenericType.doubleType -> actualValues.map { it as Double }.toDoubleArray()

            else -> {
                // Reference element types are filled reflectively into an array of the loaded class
                val jvmType = elementType.getJvmClass(environment.classLoader)

                val array = Array.newInstance(jvmType, elements.size)
                // A non-null element that is not an instance of jvmType makes cast throw
                // ClassCastException, while null elements are stored as they are.
                actualValues.forEachIndexed { idx, elem -> Array.set(array, idx, jvmType.cast(elem)) }
                array
            }
        }
    }

    override fun isMutable(): Boolean = true

    override fun mutate(chromosome: TestCase) {
        // Each branch has even odds; when the remove branch is taken on an empty array, nothing
        // changes.
        if (GenerationConfig.random.nextDouble() < 0.5) {
            val newElement = chromosome.populateValue(elementType, true)
            elements.add(newElement)
        } else if (elements.size > 0) {
            elements.removeRandom(GenerationConfig.random)
        }
    }

    /**
     * Every element must have an entry in variableMap. The clone takes a fresh default uniqueId,
     * so it never equals the original.
     */
    override fun clone(variableMap: Map<Variable, Variable>): ArrayStatement {
        val list = elements.map { variableMap.getValue(it) }.toMutableList()
        return ArrayStatement(elementType, list)
    }

    override fun generateValueCode(variableNames: Map<Variable, String>): String {
        // Replacing "$" turns nested class binary names such as Outer$Inner into the source form
        // Outer.Inner.
        return "new ${variable.type.rawTypeName.replace(
            "$", "."
        )} { ${elements.joinToString(", ") { variableNames.getValue(it) }} }"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ArrayStatement) return false
        // Two statements with identical elements but different ids are not equal, which matches
        // hashCode.
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int {
        return uniqueId
    }

    companion object : ValueGenerator {
        override fun isApplicable(request: ValuePopulationRequest): Boolean {
            return request.requestedType is GenericArrayType
        }

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            // check fails with IllegalStateException for non-array requests and lets requestedType
            // be smart-cast below.
            check(request.requestedType is GenericArrayType)

            val componentType = request.requestedType.componentType
            // Depth 0 or less yields an empty array; otherwise 0 to 4 elements are built, each at
            // depth minus one. For example, depth 2 gives elements requested at depth 1, and any
            // arrays nested inside those come out empty.
            val numElements = if (request.recursionDepth <= 0) 0 else GenerationConfig.random.nextInt(0, 5)
            val elements = MutableList(numElements) {
                targetTestCase.populateValue(
                    request.copy(
                        componentType,
                        true,
                        recursionDepth = request.recursionDepth - 1
                    )
                )
            }

            val arrayStmt = ArrayStatement(componentType, elements)
            targetTestCase.addStatement(arrayStmt)

            return arrayStmt.variable
        }
    }
}
