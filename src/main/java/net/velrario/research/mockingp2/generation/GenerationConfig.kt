/*
 * Holds process-wide generation state: a random source, the parsed input, a class loader over the
 * test execution class path, and fixed limits. setup must run before random, input or classLoader
 * are read, because they are lateinit.
 */
package net.velrario.research.mockingp2.generation

import java.util.concurrent.atomic.AtomicInteger
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import net.velrario.research.mockingp2.generation.test.execution.classloaders.FileSystemClassLoader

object GenerationConfig {

    lateinit var random: Random

    lateinit var input: GenerationInput

    lateinit var classLoader: ClassLoader

    const val recursionDepthLimit: Int = 3

    const val maxNumericChange: Int = 512

    const val maxStringLength: Int = 128

    val testTimeout: Duration = 60.toDuration(DurationUnit.SECONDS)

    private val idCounter: AtomicInteger = AtomicInteger(Int.MIN_VALUE)

    fun setup(
        randomSeed: Long?,
        input: GenerationInput,
    ) {
        // Without a seed, the current time is used, so runs cannot be repeated.
        random = randomSeed?.let {
            Random(it)
        } ?: Random(System.currentTimeMillis())
        this.input = input
        classLoader = FileSystemClassLoader(input.resolveTestExecutionClassPath())
    }

    fun generateId(): Int {
        // Ids start at Int.MIN_VALUE and wrap from MAX_VALUE back to MIN_VALUE. Values repeat only
        // after 2^32 calls.
        return idCounter.getAndUpdate {
            if (it == Int.MAX_VALUE) {
                Int.MIN_VALUE
            } else {
                it + 1
            }
        }
    }
}
