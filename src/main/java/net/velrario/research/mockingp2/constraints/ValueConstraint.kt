/*
 * Binds a rule to one class field, rendered like a/B::f,PatternRule,".{2,}".
 */
package net.velrario.research.mockingp2.constraints

data class ValueConstraint(val className: String, val fieldName: String, val rule: ValueConstraintRule) {
    override fun toString(): String {
        val constraint = (rule::class).simpleName!!
        return "$className::$fieldName,$constraint,\"$rule\""
    }
}
