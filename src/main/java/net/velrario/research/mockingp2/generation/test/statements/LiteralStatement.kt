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
import net.velrario.research.mockingp2.generation.valuepool.LiteralPool
import net.velrario.research.mockingp2.generation.valuepool.MethodInvocationPool
import net.velrario.research.mockingp2.utils.action
import net.velrario.research.mockingp2.utils.compute
import net.velrario.research.mockingp2.utils.nextChar

/**
 * A statement assigning a primitive, boxed or String literal. The value is kept as text and read
 * back by [type], so it encodes the same way in protobuf and YAML.
 */
@Serializable
data class LiteralStatement(
    val type: GenericType,
    private var text: String,
    override val uniqueId: Int = GenerationConfig.generateId()
) : DefinitionStatement() {
    /**
     * Shares the statement's uniqueId, so LocalVariable's id-based equality ties the variable to
     * this statement.
     */
    override val variable: Variable = LocalVariable(type, uniqueId)

    override val parameters: List<Variable> = emptyList()

    /**
     * The literal value, boxed as the exact type asks.
     */
    val value: Any
        get() = when (type) {
            // Any text other than "true", in any letter case, reads as false.
            GenericType.booleanType, GenericType.booleanObjectType -> text.toBoolean()
            GenericType.byteType, GenericType.byteObjectType -> text.toByte()
            // Throws unless the text is exactly one character.
            GenericType.charType, GenericType.charObjectType -> text.single()
            GenericType.shortType, GenericType.shortObjectType -> text.toShort()
            GenericType.intType, GenericType.intObjectType -> text.toInt()
            GenericType.longType, GenericType.longObjectType -> text.toLong()
            GenericType.floatType, GenericType.floatObjectType -> text.toFloat()
            GenericType.doubleType, GenericType.doubleObjectType -> text.toDouble()
            else -> text
        }

    override fun generateValue(environment: ExecutionEnvironment): Any = value

    /**
     * Java has no byte, short or non-finite floating literals, so those get a cast or a
     * Float/Double constant, and Long and Float need their suffix. Kotlin's number text, such as
     * 1.0E10, is valid Java.
     */
    override fun generateValueCode(variableNames: Map<Variable, String>): String = when (val v = value) {
        is Byte -> "(byte) $v"
        is Short -> "(short) $v"
        is Long -> "${v}L"
        is Float -> if (v.isFinite()) "${v}F" else "Float.${floatingName(v.isNaN(), v > 0)}"
        is Double -> if (v.isFinite()) "$v" else "Double.${floatingName(v.isNaN(), v > 0)}"
        is Char -> "'${escape(v, '\'')}'"
        is String -> v.map { escape(it, '"') }.joinToString("", "\"", "\"")
        else -> v.toString()
    }

    override fun isMutable(): Boolean = true

    /**
     * Numbers move by at most [GenerationConfig.maxNumericChange], booleans flip, a char is drawn
     * anew, and a string gets one character inserted, removed or replaced within
     * [GenerationConfig.maxStringLength].
     */
    override fun mutate(chromosome: TestCase) {
        val random = GenerationConfig.random
        // The bound of a step is drawn first, so small steps are as likely as large ones and a
        // number can close in on a value that a goal measures the distance to.
        val bound = generateSequence(1) { it * 2 }.takeWhile { it <= GenerationConfig.maxNumericChange }.toList().random(random)
        // maxNumericChange must be at least 1, or the list of bounds is empty and random throws.
        // With 100, the bound is one of 1, 2, 4, ..., 64, and the step lies in 1..bound.
        val change = random.nextInt(1, bound + 1)
        // Floats and doubles shift by a uniform amount in (-bound, bound). NaN and infinities stay
        // unchanged.
        text = when (val v = value) {
            is Boolean -> (!v).toString()
            is Char -> random.nextChar().toString()
            is Byte, is Short, is Int -> {
                // Byte, Short and Int move as Long and are narrowed afterwards, so overflow wraps:
                // a byte 127 moved up by 3 becomes -126. Long arithmetic wraps the same way.
                val moved = random.compute(v.toString().toLong(), { it + change }, { it - change })
                when (v) {
                    is Byte -> moved.toInt().toByte()
                    is Short -> moved.toInt().toShort()
                    else -> moved.toInt()
                }.toString()
            }
            is Long -> random.compute(v, { it + change }, { it - change }).toString()
            is Float -> (v + (random.nextFloat() * 2 - 1) * bound).toString()
            is Double -> (v + (random.nextDouble() * 2 - 1) * bound).toString()
            else -> mutateString(text)
        }
    }

    /**
     * At maxStringLength an insert does nothing, so the string may come back unchanged. An empty
     * string can only grow.
     */
    private fun mutateString(current: String): String {
        val random = GenerationConfig.random
        val builder = StringBuilder(current)
        val insert = {
            if (builder.length < GenerationConfig.maxStringLength) {
                // Position length is allowed, so a character can be appended.
                builder.insert(random.nextInt(builder.length + 1), random.nextChar())
            }
        }
        if (builder.isEmpty()) {
            insert()
        } else {
            random.action(
                insert,
                { builder.deleteCharAt(random.nextInt(builder.length)) },
                { builder.setCharAt(random.nextInt(builder.length), random.nextChar()) },
            )
        }
        return builder.toString()
    }

    /**
     * A fresh uniqueId is drawn; a literal reads no variables, so variableMap is unused.
     */
    override fun clone(variableMap: Map<Variable, Variable>): LiteralStatement = LiteralStatement(type, text)

    override fun toString(): String = "LiteralStatement(type=$type, value=$text, uniqueId=$uniqueId)"

    // Statements are identified solely by their unique id
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LiteralStatement) return false
        return uniqueId == other.uniqueId
    }

    override fun hashCode(): Int = uniqueId

    companion object : ValueGenerator {
        private fun floatingName(isNaN: Boolean, positive: Boolean) =
            if (isNaN) "NaN" else if (positive) "POSITIVE_INFINITY" else "NEGATIVE_INFINITY"

        /**
         * Control characters without a short escape become octal escapes, e.g. code 127 gives
         * \177.
         */
        private fun escape(c: Char, quote: Char): String = when (c) {
            quote, '\\' -> "\\$c"
            '\n' -> "\\n"
            '\r' -> "\\r"
            '\t' -> "\\t"
            else -> if (c.code < 32 || c.code == 127) "\\" + Integer.toOctalString(c.code) else c.toString()
        }

        override fun isApplicable(request: ValuePopulationRequest): Boolean = request.requestedType.isLiteralTypes()

        /**
         * Half of the values come from the literals of the sources, half from those the mocks
         * received while tests ran.
         */
        override fun populateValue(targetTestCase: TestCase, request: ValuePopulationRequest): Variable {
            val type = request.requestedType
            val value = if (GenerationConfig.random.nextBoolean()) {
                LiteralPool.populateLiteral(type)
            } else {
                MethodInvocationPool.populateLiteral(type)
            }
            // The pools give a value of the exact type, whose text reads back the same.
            val statement = LiteralStatement(type, value.toString())
            targetTestCase.addStatement(statement)
            return statement.variable
        }
    }
}
