package net.velrario.research.mockingp2.benchmark

import com.github.ajalt.clikt.core.Context

private object DefaultMetavarOne : (Context) -> String {
  /**
   * Returns the localized default metavar text from the Clikt context.
   */
  override fun invoke(context: Context) = context.localization.defaultMetavar()
}
