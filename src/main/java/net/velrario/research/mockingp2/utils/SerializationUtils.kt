/*
 * Reads a file's whole text and decodes it as YAML into the requested type with kaml's default
 * configuration.
 */
package net.velrario.research.mockingp2.utils

import com.charleskorn.kaml.Yaml
import java.nio.file.Path
import kotlin.io.path.readText
import kotlinx.serialization.decodeFromString

inline fun <reified T> Path.deserializeYaml(): T =
    Yaml.default.decodeFromString<T>(this.readText())
