package net.velrario.research.mockingp2.benchmark

import org.eclipse.jgit.revwalk.RevCommit

private class CommitTimeDescendingComparator<T> : Comparator<Pair<RevCommit, T>> {
    /**
     * Arguments are swapped, so newer commits sort first: time 200 before 100.
     */
    override fun compare(a: Pair<RevCommit, T>, b: Pair<RevCommit, T>): Int =
        compareValues(b.first.commitTime, a.first.commitTime)
}
