package net.velrario.research.mockingp2.eval

data class MutationStatus(val injected: Int, val killByDev: Set<String>, val killByGen: Set<String>) {
    // A mutant is known by its CSV columns before the status; the killing test's name may differ
    // between the two runs.
    val killByBoth: Set<String> = killByDev.map { it.substringBefore(",KILLED,") }
        .intersect(killByGen.map { it.substringBefore(",KILLED,") }.toSet())

    companion object {
        // Sentinel for a failed run: injected is -1 and no kills.
        val Failed = MutationStatus(-1, setOf(), setOf())
    }
}
