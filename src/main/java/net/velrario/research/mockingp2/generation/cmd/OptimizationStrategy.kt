/*
 * Names four optimization strategies as plain enum constants carrying no data or behavior.
 */
package net.velrario.research.mockingp2.generation.cmd

enum class OptimizationStrategy {
    NSGA2,
    Unguided,
    WeightSum,
    Dominance,
}
