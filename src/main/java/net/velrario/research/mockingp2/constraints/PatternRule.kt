/*
 * Rule carrying a length pattern such as ".{2,5}", rendered as-is.
 */
package net.velrario.research.mockingp2.constraints

data class PatternRule(val pattern: String) : ValueConstraintRule {
    override fun toString(): String {
        return pattern
    }
}
