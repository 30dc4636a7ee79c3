/*
 * Defines a test-case variable by reading a JVM field: a static field has no base object, and an
 * instance field is read from a base variable. The companion acts as a value generator. For a
 * requested type it picks a random matching field from APICallPool. For an instance field it first
 * populates a non-null, non-mock base object, then appends the statement and returns its variable.
 * On execution the field is resolved through the environment's class loader and read reflectively;
 * code generation writes either "base.field" or a dotted static reference.
 */
package net.velrario.research.mockingp2.generation.test.statements

import kotlinx.serialization.Serializable
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.test.TestCase
import net.velrario.research.mockingp2.generation.test.ValueGenerator
import net.velrario.research.mockingp2.generation.test.ValuePopulationRequest
import net.velrario.research.mockingp2.generation.test.execution.ExecutionEnvironment
import net.velrario.research.mockingp2.generation.test.variables.LocalVariable
import net.velrario.research.mockingp2.generation.test.variables.MockObject
import net.velrario.research.mockingp2.generation.test.variables.Variable
import net.velrario.research.mockingp2.generation.typing.GenericField
import net.velrario.research.mockingp2.generation.typing.GenericType
import net.velrario.research.mockingp2.generation.valuepool.APICallPool

@Serializable
data class FieldReadStatement(
    private var baseObject: Variable?,
    private val field: GenericField,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    init {
        // Both populateValue and mutate request bases with allowMock = false, so this check only
        // fails on a direct construction with a mock.
        require(baseObject !is MockObject) { "Should not read a field of a mock object." }
    }

    /**
     * The result variable takes the field's declared type and the statement's id.
     */
    override val variable: Variable = LocalVariable(field.fieldType, uniqueId)

    override fun generateValue(environment: ExecutionEnvironment): Any? {
        val jvmField = field.getJvmField(environment.classLoader)
        // A static field gets a null receiver, which reflection accepts for statics. getValue
        // throws if the base variable has not been produced yet, so the base's defining statement
        // must run first.
        return jvmField.get(baseObject?.let { environment.localVariables.getValue(it) })
    }

    override val parameters: List<Variable> get() =
        baseObject?.let { listOf(it) } ?: listOf()

    /**
     * Static reads have no base to replace.
     */
    override fun isMutable(): Boolean = baseObject != null

    override fun mutate(chromosome: TestCase) {
        // Only reached when isMutable is true, so baseObject is non-null here; the new base is
        // drawn for the same type and may be neither null nor a mock, as in populateValue.
        baseObject = chromosome.populateValue(baseObject!!.type, allowMock = false, allowNull = false)
    }

    // The clone receives a freshly generated id.
    override fun clone(variableMap: Map<Variable, Variable>) =
        FieldReadStatement(
            baseObject?.let { variableMap.getValue(it) },
            field
        )

    /**
     * Replacing "$" turns a nested binary name such as Outer$Inner into source form Outer.Inner.
     */
    override fun generateValueCode(variableNames: Map<Variable, String>): String = baseObject?.let {
        val baseObjectName = variableNames.getValue(it)
        "${baseObjectName}.${field.fieldName}"
    } ?: "${field.declaringType.rawTypeName.replace("$", ".")}.${field.fieldName}"

    // Statements are identified by their unique id only.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FieldReadStatement) return false
        if (uniqueId != other.uniqueId) return false
        return true
    }

    override fun hashCode(): Int = uniqueId

    companion object : ValueGenerator {
        private fun searchForField(requestedType: GenericType) =
            APICallPool.searchForFields(requestedType)

        override fun isApplicable(request: ValuePopulationRequest): Boolean =
            searchForField(request.requestedType).any()

        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            // Call only after isApplicable returns true, because random on an empty list throws
            // NoSuchElementException.
            val field = searchForField(request.requestedType).toList().random(GenerationConfig.random)

            val baseObject = if (field.isStatic) null
            else targetTestCase.populateValue(
                field.declaringType,
                allowNull = false,
                allowMock = false,
                recursionDepth = request.recursionDepth - 1
            )
            val fieldStmt = FieldReadStatement(baseObject, field)
            // The base's statements were already added by populateValue, so this read comes after
            // them in the test.
            targetTestCase.addStatement(fieldStmt)
            return fieldStmt.variable
        }
    }
}
