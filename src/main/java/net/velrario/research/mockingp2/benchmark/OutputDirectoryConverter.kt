package net.velrario.research.mockingp2.benchmark

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import okio.Path.Companion.toPath

// Converts the option value to a path and creates that directory.
class OutputDirectoryConverter(
        private val option: OptionWithValues<String?, String, String>,
        private val changes: ExtractChanges) :
        (OptionCallTransformContext, String) -> Any {
    override fun invoke(context: OptionCallTransformContext, value: String): Any {
        val outputDir =
                with(option) {
                    try {
                        // The directory is created while the option is parsed, so the command body
                        // can assume it exists.
                        context.transformValue(value).toPath().also {
                            changes.fs.createDirectories(it)
                        }
                    } catch (err: UsageError) {
                        // Tags the error with this option's name so the usage message points at
                        // the option that supplied the bad directory.
                        err.paramName = context.name
                        throw err
                    } catch (err: Exception) {
                        // Any other failure, such as a directory that cannot be created, becomes a
                        // usage failure; a null message yields an empty text.
                        context.fail(err.message ?: "")
                    }
                }
        return outputDir
    }
}
