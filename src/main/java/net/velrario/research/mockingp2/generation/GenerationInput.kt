/*
 * Describes an input project directory and builds views of it. parseDirectory reads metadata.yml
 * and derives every other path from defaults under that directory. The class path joins
 * instrumented test classes, main classes and jars. createSpoonModelForScanning parses the main
 * and test sources, optionally with the previous test, into a Spoon model.
 */
package net.velrario.research.mockingp2.generation

import com.charleskorn.kaml.Yaml
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.isDirectory
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.readText
import kotlinx.serialization.decodeFromString
import net.velrario.research.mockingp2.generation.test.TestCaseMetadata
import spoon.Launcher
import spoon.reflect.CtModel
import spoon.support.compiler.FileSystemFolder
import spoon.support.compiler.VirtualFile

data class GenerationInput(
    val inputDir: Path,
    val sourceRoot: Path = inputDir.resolve("src")
        .resolve("main")
        .resolve("java"),
    val testRoot: Path = inputDir.resolve("src")
        .resolve("test")
        .resolve("java"),
    val targetRoot: Path = inputDir.resolve("target")
        .resolve("classes"),
    val testTargetRoot: Path = inputDir.resolve("target")
        .resolve("test-classes"),
    val instrumentedTestTargetRoot: Path = inputDir.resolve("target")
        .resolve("instrumented-test-classes"),
    val libs: List<Path> = inputDir.resolve("libs")
        .listDirectoryEntries("*.jar"),
    val prevTest: Path = inputDir.resolve("src")
        .resolve("prev-test")
        .resolve("PrevTest.java"),
    val metadata: TestCaseMetadata,
) {

    fun resolveTestExecutionClassPath(): List<Path> {
        // The order is instrumented test classes, then main classes, then the jars.
        return (listOf(
            instrumentedTestTargetRoot,
            targetRoot,
        ) + libs)
    }

    companion object {
        fun parseDirectory(dir: Path): GenerationInput {
            // A path that is not a directory fails with IllegalArgumentException before any file
            // is read.
            require(dir.isDirectory())
            val metadataYaml = dir.resolve("metadata.yml")
            val metadata = Yaml.default.decodeFromString<TestCaseMetadata>(metadataYaml.readText())
            return GenerationInput(
                inputDir = dir,
                metadata = metadata,
            )
        }

    }

    fun createSpoonModelForScanning(
        usePrevTestScript: Boolean,
    ): CtModel {
        val launcher = Launcher()
        // The jars are given as the source classpath so that types referenced from the libraries
        // can be resolved.
        launcher.environment.sourceClasspath = libs.map { it.absolutePathString() }.toTypedArray()
        launcher.environment.complianceLevel = 11
        launcher.addInputResource(FileSystemFolder(sourceRoot.toFile()))
        launcher.addInputResource(FileSystemFolder(testRoot.toFile()))
        if (usePrevTestScript) {
            launcher.addInputResource(
                VirtualFile(
                    prevTest.readText()
                    .replace(metadata.testClass.substringAfterLast("."), "PrevTest")
                )
            )
        }

        // buildModel has to run before launcher.model is read, or the model holds no parsed types.
        launcher.buildModel()
        return launcher.model
    }

}
