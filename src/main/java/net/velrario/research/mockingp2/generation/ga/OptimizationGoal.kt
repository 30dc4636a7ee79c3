/*
 * Scores a chromosome, and by default is named after its implementing class.
 */
package net.velrario.research.mockingp2.generation.ga

interface OptimizationGoal<C : Chromosome<C>> {
    fun evaluate(chromosome: C): Double

    val name: String
        get() = this::class.simpleName!!
}
