/*
 * Scores how far an actual value is from an expected one as a Double from 0 (match) to 1. Numbers,
 * chars and strings turn a raw difference into a score through tanh, so larger gaps approach 1.
 * Any other object is flattened into a reflection string and scored by measureString.
 */
package net.velrario.research.mockingp2.generation

import kotlin.math.abs
import kotlin.math.tanh
import org.apache.commons.lang3.builder.RecursiveToStringStyle
import org.apache.commons.lang3.builder.ReflectionToStringBuilder
import org.apache.commons.text.similarity.LevenshteinDistance

object DistanceMeasurement {

    // Compares the recursive reflection dumps of both objects; any failure counts as maximal distance.
    fun measureObject(expected: Any?, actual: Any?): Double {
        // Equal values, including two nulls, score 0 without reflecting.
        return if (expected == actual) 0.0 else try {
            val expectedStr = ReflectionToStringBuilder.reflectionToString(expected, RecursiveToStringStyle())
            val actualStr = ReflectionToStringBuilder.reflectionToString(actual, RecursiveToStringStyle())
            measureString(expectedStr, actualStr)
        } catch (t: Throwable) {
            1.0
        }
    }

    fun measureNumber(expected: Number, actual: Number): Double {
        val expectedDouble = expected.toDouble()
        val actualDouble = actual.toDouble()

        // Two NaNs count as a match, and a single NaN scores the maximum of 1.
        if (expectedDouble.isNaN() && actualDouble.isNaN())
            return 0.0
        else if (expectedDouble.isNaN() || actualDouble.isNaN())
            return 1.0
        val diff = abs(expectedDouble - actualDouble)
        // The difference is taken relative to |expected|, or as it is when expected is 0. For
        // example, expected 10 and actual 15 give tanh(5/10) ≈ 0.46.
        return tanh(diff / (abs(expectedDouble).let { if (it == 0.0) 1.0 else it }))
    }

    fun measureChar(expected: Char, actual: Char): Double {
        // The code gap is not scaled, so 'a' against 'b' already scores tanh(1) ≈ 0.76.
        val diff = abs(expected.code - actual.code)
        return tanh(diff.toDouble())
    }

    fun measureString(expected: String, actual: String): Double {
        val diff = levenshteinDistance.apply(expected, actual)
        // The edit count is taken relative to the expected length, or as it is when that length is
        // 0. For example, "abc" against "abd" gives tanh(1/3) ≈ 0.32.
        return tanh(diff / expected.length.let { if (it == 0) 1.0 else it.toDouble() })
    }

    private val levenshteinDistance = LevenshteinDistance()
}
