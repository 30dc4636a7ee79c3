/*
 * Supplies Clikt's default metavar placeholder text by reading it from the command context's
 * localization.
 */
package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.Context

object DefaultMetavarProvider : (Context) -> String {
    override fun invoke(context: Context) = context.localization.defaultMetavar()
}
