/*
 * Numeric bounds with either side optional; (null, 10.0) renders as ",10.0".
 */
package net.velrario.research.mockingp2.constraints

data class RangeConstraintRule(val min: Double?, val max: Double?) : ValueConstraintRule {
    override fun toString(): String {
        return "${min ?: ""},${max ?: ""}"
    }
}
