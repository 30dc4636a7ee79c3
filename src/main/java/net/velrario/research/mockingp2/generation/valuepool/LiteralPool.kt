package net.velrario.research.mockingp2.generation.valuepool

import mu.KotlinLogging
import net.velrario.research.mockingp2.generation.GenerationConfig
import net.velrario.research.mockingp2.generation.GenerationInput
import net.velrario.research.mockingp2.generation.typing.GenericType
import spoon.reflect.code.CtLiteral
import spoon.reflect.code.CtUnaryOperator
import spoon.reflect.code.UnaryOperatorKind
import spoon.reflect.visitor.filter.TypeFilter

/**
 * Literals found in the source of the test class, the class under test and its superclasses,
 * offered to literal statements as candidate values.
 */
object LiteralPool {
    private val logger = KotlinLogging.logger { }

    /**
     * Seeded with a value of every literal kind (integral, floating point, string, boolean and
     * char), so populateLiteral has a candidate for each literal type even when nothing is scanned.
     */
    private val literals = mutableSetOf<Any>(0L, 1L, 0.0, "", true, false, 'a')

    /**
     * Guided mode adds the literals of the CUT-related types, with strings also split into their
     * number and word pieces. Unguided mode keeps the seed values only.
     */
    fun scanForLiterals(input: GenerationInput, isUnguided: Boolean, usePrevTestScript: Boolean) {
        // Returns before the lookup of CUT-related types, so unguided runs draw only from the seed
        // values.
        if (isUnguided) {
            logger.info("Literal pool keeps its ${literals.size} seed values.")
            return
        }
        logger.info("Scanning literals in target project.")
        val cutRelatedTypes = APICallPool.getCutRelatedTypes(input, usePrevTestScript)
        // This is the same lock as populateLiteral uses, so a draw never sees a scan half done.
        synchronized(literals) {
            cutRelatedTypes.flatMap { it.getElements(TypeFilter(CtLiteral::class.java)) }
                .mapNotNull { it.value }
                .forEach { insertToPool(it, true, literals) }

            // A negative number is a negation applied to a positive literal in the model, so the
            // negated value is added as well.
            cutRelatedTypes.flatMap { it.getElements(TypeFilter(CtUnaryOperator::class.java)) }
                .filter { it.kind == UnaryOperatorKind.NEG }
                .mapNotNull { ((it.operand as? CtLiteral<*>)?.value as? Number)?.let { n -> negate(n) } }
                .forEach { insertToPool(it, true, literals) }
        }
        logger.info("${literals.size} literal(s) in pool.")
        System.gc()
    }

    fun populateLiteral(type: GenericType): Any = synchronized(literals) {
        populateLiteral(type, literals)
    }

    /**
     * This matches the pool's storage. The source -5 adds 5L in the literal pass and -5L here, and
     * a negated float comes back as a Double.
     */
    private fun negate(n: Number): Number = if (n is Double || n is Float) -n.toDouble() else -n.toLong()
}

/**
 * A dotted piece reads as Double and others as Long, and a piece too large for Long is dropped.
 * "v-2.5" yields -2.5.
 */
private val numberPieces = Regex("-?\\d+(\\.\\d+)?")
/**
 * \w covers letters, digits and underscore, so "max_size" stays one piece.
 */
private val wordPieces = Regex("\\w+")

/**
 * Integral numbers are kept as Long and floating-point numbers as Double, so one value of any
 * width is kept once; booleans, chars and strings are kept as they are, anything else is dropped.
 * With [splitStrings], a string also contributes its number pieces as numbers and its word pieces
 * as strings ("port 8080" adds "port 8080", 8080L, "port" and "8080").
 */
fun insertToPool(value: Any, splitStrings: Boolean, pool: MutableSet<Any>) {
    // A Float is widened exactly, so 0.1f is kept as 0.10000000149011612, apart from the Double
    // 0.1.
    when (value) {
        is Double, is Float -> pool += (value as Number).toDouble()
        is Number -> pool += value.toLong()
        is Boolean, is Char -> pool += value
        is String -> {
            pool += value
            if (splitStrings) {
                numberPieces.findAll(value).map { it.value }
                    .mapNotNull { if ('.' in it) it.toDoubleOrNull() else it.toLongOrNull() }
                    .forEach { pool += it }
                wordPieces.findAll(value).map { it.value }
                    .forEach { pool += it }
            }
        }
    }
}

/**
 * Draws a random pool value that fits the literal [type] and returns it converted to that exact
 * type: Long to byte, short, int or long, Double to float or double, a Char or the first char of
 * a non-empty string to char. When no pool value fits, the zero of that kind is returned ('a' for
 * char).
 */
fun populateLiteral(type: GenericType, pool: Collection<Any>): Any {
    require(type.isLiteralTypes()) { "$type is not a literal type" }
    // Every pool value is converted on each draw. Narrowing wraps, so 300L can come out as the
    // byte 44 and 1e300 as float Infinity.
    return pool.mapNotNull { convertLiteral(type, it) }.randomOrNull(GenerationConfig.random)
        ?: fallbackLiterals.firstNotNullOf { convertLiteral(type, it) }
}

/**
 * The first entry that converts is used: 0 for numbers, "" for String, false for boolean, and 'a'
 * for char.
 */
private val fallbackLiterals = listOf<Any>(0L, 0.0, "", false, 'a')

private fun convertLiteral(type: GenericType, value: Any): Any? = when (type) {
    GenericType.booleanType, GenericType.booleanObjectType -> value as? Boolean
    GenericType.byteType, GenericType.byteObjectType -> (value as? Long)?.toByte()
    GenericType.shortType, GenericType.shortObjectType -> (value as? Long)?.toShort()
    GenericType.intType, GenericType.intObjectType -> (value as? Long)?.toInt()
    GenericType.longType, GenericType.longObjectType -> value as? Long
    GenericType.floatType, GenericType.floatObjectType -> (value as? Double)?.toFloat()
    GenericType.doubleType, GenericType.doubleObjectType -> value as? Double
    GenericType.charType, GenericType.charObjectType -> value as? Char ?: (value as? String)?.firstOrNull()
    GenericType.stringType -> value as? String
    else -> null
}
