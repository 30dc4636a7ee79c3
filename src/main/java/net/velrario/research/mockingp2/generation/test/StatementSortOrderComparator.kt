package net.velrario.research.mockingp2.generation.test

import net.velrario.research.mockingp2.generation.test.statements.Statement

private class StatementSortOrderComparator(private val sortOrder: Map<Statement, Double>): Comparator<Statement> {
    override fun compare(a: Statement, b: Statement): Int {
        // getValue throws NoSuchElementException for any statement missing from sortOrder, so
        // every compared statement needs an entry.
        return compareValues(sortOrder.getValue(a), sortOrder.getValue(b))
    }

}
