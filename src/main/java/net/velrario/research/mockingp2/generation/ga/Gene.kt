/*
 * A gene mutates against its chromosome and reports whether it can mutate.
 */
package net.velrario.research.mockingp2.generation.ga

interface Gene<G : Gene<G, C>, C: Chromosome<C>> {

    fun mutate(chromosome: C)

    fun isMutable(): Boolean
}
