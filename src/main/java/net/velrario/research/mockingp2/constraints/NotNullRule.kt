/*
 * Singleton rule marking a non-null field; it renders as empty text.
 */
package net.velrario.research.mockingp2.constraints

object NotNullRule : ValueConstraintRule {
    override fun toString(): String {
        return ""
    }
}
