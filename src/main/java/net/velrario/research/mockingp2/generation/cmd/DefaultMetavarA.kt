package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.Context

/**
 * Uses the context's localized metavariable placeholder for help text.
 */
object DefaultMetavarA : (Context) -> String {
    override fun invoke(context: Context): String {
        return context.localization.defaultMetavar()
    }
}
