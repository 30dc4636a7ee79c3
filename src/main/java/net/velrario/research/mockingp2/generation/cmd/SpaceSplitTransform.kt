package net.velrario.research.mockingp2.generation.cmd

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues

class SpaceSplitTransform(private val convert: OptionWithValues<*, *, String>) {
    operator fun OptionCallTransformContext.invoke(value: String): List<String> = try {
        // Splits on single spaces only: "a  b" gives an empty middle entry, and an empty value
        // gives one empty string.
        convert.transformValue.invoke(this, value).split(" ")
    } catch (err: UsageError) {
        // Attaches this option's name so Clikt reports which option failed.
        err.paramName = name
        throw err
    } catch (err: Exception) {
        // Other exceptions become usage errors; a null message becomes empty.
        fail(err.message.orEmpty())
    }
}
