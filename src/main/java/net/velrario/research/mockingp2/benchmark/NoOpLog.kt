package net.velrario.research.mockingp2.benchmark

/**
 * Empty lambda used when creating the logger.
 */
private object NoOpLog : () -> Unit {
  /**
   * Does nothing and returns Unit, so invoking it never has side effects.
   */
  override fun invoke() = Unit
}
