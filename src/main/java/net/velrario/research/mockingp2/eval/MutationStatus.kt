package net.velrario.research.mockingp2.eval

data class MutationStatus(val injected: Int, val killByDev: Set<String>, val killByGen: Set<String>) {
    val killByBoth: Set<String> = killByDev.intersect(killByGen)

    companion object {
        // Sentinel for a failed run: injected is -1 and no kills.
        val Failed = MutationStatus(-1, setOf(), setOf())
    }
}
