package net.velrario.research.mockingp2.benchmark

import com.github.ajalt.clikt.core.Context

private object DefaultMetavarTwo : (Context) -> String {
  /**
   * Same lookup as DefaultMetavarOne; returns the localized default metavar.
   */
  override fun invoke(context: Context) = context.localization.defaultMetavar()
}
