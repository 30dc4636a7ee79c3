package net.velrario.research.mockingp2.utils

import java.util.concurrent.Semaphore
import java.util.stream.Collectors

import kotlin.random.Random

/**
 * Workers must be positive: with no permits, every mapper blocks. For a list, results keep the
 * list's order.
 */
fun <T, R> Collection<T>.parallelMap(workers: Int, mapper: (T) -> R): Collection<R> {
  // At most workers mappers run at once, whatever the stream's pool size; a permit is released
  // even when mapper throws.
  val semaphore = Semaphore(workers)
  return parallelStream().map {
    semaphore.acquire()
    try {
      mapper(it)
    } finally {
      semaphore.release()
    }
  }.collect(Collectors.toList())
}

/**
 * Cartesian product of size this.size × other.size, e.g. [1, 2] × [a] gives (1, a), (2, a).
 */
operator fun <T, R> Collection<T>.times(other: Collection<R>): Collection<Pair<T, R>> {
  return this.flatMap { t -> other.map { r -> t to r } }
}

/**
 * Removes one randomly chosen element; an empty collection is left unchanged.
 */
fun <T> MutableCollection<T>.removeRandom(random: Random = Random) {
  if (isEmpty()) {
    return
  }
  // If the chosen value occurs more than once, only one occurrence is removed.
  remove(random(random))
}
