/*
 * Helpers that run one of several actions chosen uniformly, or pick an element with probability
 * proportional to its weight.
 */
package net.velrario.research.mockingp2.utils

import kotlin.random.Random

fun Random.action(vararg actions: () -> Unit){
    actions.random(this).invoke()
}

fun <T, R> Random.compute(input: T, vararg actions: (T) -> R): R {
    return actions.random(this).invoke(input)
}

fun <T> Collection<T>.random(weightProvider: (T) -> Double, random: Random = Random): T {
    val chosenWeight = random.nextDouble()
    val totalWeight = sumOf(weightProvider)
    // With weights 1 and 3 (total 4) and a draw of 0.5, the target is 2: subtracting 1 leaves 1,
    // subtracting 3 leaves -2, so the second element is picked.
    var weightedRandom = chosenWeight * totalWeight

    for (element in this){
        weightedRandom -= weightProvider(element)
        if (weightedRandom <= 0.0){
            return element
        }
    }

    // Covers leftovers from floating-point rounding; this throws on an empty collection.
    return last()
}

// ascii
fun Random.nextChar() = nextInt(128).toChar()
