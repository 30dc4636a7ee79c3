package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

import okio.Path.Companion.toPath

class OutputFileConverter(
    private val option: OptionWithValues<Any, Any, Any>
) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        try {
            val value = option.transformValue(context, it) as String
            // Only converts the text; neither the file nor its parent directory is created or
            // checked here.
            return value.toPath()
        } catch (err: UsageError) {
            err.paramName = context.name
            throw err
        } catch (err: Exception) {
            // Conversion errors become usage failures carrying the exception message, or empty
            // text when it has none.
            with(context) { fail(err.message.orEmpty()) }
        }
    }
}
