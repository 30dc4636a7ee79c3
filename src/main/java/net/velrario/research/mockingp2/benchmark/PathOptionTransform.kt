package net.velrario.research.mockingp2.benchmark

import com.github.ajalt.clikt.core.UsageError
import com.github.ajalt.clikt.parameters.options.OptionCallTransformContext
import com.github.ajalt.clikt.parameters.options.OptionWithValues
import okio.Path
import okio.Path.Companion.toPath

private class PathOptionTransform(private val option: OptionWithValues<*, *, *>) :
  (OptionCallTransformContext, String) -> Path {
  override fun invoke(context: OptionCallTransformContext, value: String) =
    try {
      (option.transformValue(context, value) as String).toPath()
    } catch (err: UsageError) {
      // Tags the usage error with this option's name before rethrowing it.
      err.paramName = context.name
      throw err
    } catch (err: Exception) {
      // Other failures become a Clikt failure; a null message becomes empty text.
      context.fail(err.message ?: "")
    }
}
