package net.velrario.research.mockingp2.benchmark

import kotlinx.serialization.Serializable

/**
 * The `info.yml` of a benchmark entry. Read with kaml's strict `Yaml.default`, so these three keys
 * are the only ones the file may hold.
 */
@Serializable
data class BenchmarkEntry(
    val testClass: String,
    val testMethod: String,
    val classUnderTest: String,
)
