package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

import okio.Path.Companion.toPath

class IterationLogDirConverter(
    private val option: OptionWithValues<Any?, Any?, Any?>,
    private val command: GenerationCommand
) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        try {
            val value = option.transformValue(context, it) as String
            val path = value.toPath()
            // The directory exists once parsing succeeds; an already existing directory is
            // accepted.
            command.fs.createDirectories(path)
            return path
        } catch (err: UsageError) {
            // Tags the usage error with this option's name before rethrowing it.
            err.paramName = context.name
            throw err
        } catch (err: Exception) {
            // Turns file-system errors into a usage failure; a null message becomes empty text.
            with(context) { fail(err.message.orEmpty()) }
        }
    }
}
