package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

import okio.Path.Companion.toPath

class TempDirConverter(
    private val option: OptionWithValues<Any?, Any?, Any?>,
    private val command: GenerationCommand
) : (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, it: String): Any {
        try {
            val value = option.transformValue(context, it) as String
            val path = value.toPath()
            // Creates the directory and any parents while parsing, so later writes need no
            // existence check.
            command.fs.createDirectories(path)
            return path
        } catch (err: UsageError) {
            // Tags the usage error with this option's name so the message points at the right
            // flag.
            err.paramName = context.name
            throw err
        } catch (err: Exception) {
            // Any other failure, such as a directory that cannot be created, becomes a usage error
            // with its message.
            with(context) { fail(err.message.orEmpty()) }
        }
    }
}
