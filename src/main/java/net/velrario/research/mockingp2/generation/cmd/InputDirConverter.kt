package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

import java.nio.file.Path

import net.velrario.research.mockingp2.generation.GenerationInput

class InputDirConverter(
    private val option: OptionWithValues<Any, Any, Any>
) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        try {
            val dir = option.transformValue(context, it) as Path
            // Parses the whole input directory during option conversion, so bad input stops before
            // generation starts.
            return GenerationInput.parseDirectory(dir)
        } catch (err: UsageError) {
            err.paramName = context.name
            throw err
        } catch (err: Exception) {
            // Parse errors are reported as usage failures for this option.
            with(context) { fail(err.message.orEmpty()) }
        }
    }
}
