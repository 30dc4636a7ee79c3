package net.velrario.research.mockingp2.utils.sys

import java.io.File
import java.nio.file.Files
import java.nio.file.Path

object JvmUtils {
    /**
     * Read once, when the object is first used; it decides the ".exe" suffix.
     */
    private val isWindows = System.getProperty("os.name").startsWith("Windows")

    /**
     * Home directory of the JDK running this process.
     */
    fun getCurrentJavaHome(): String = System.getProperty("java.home")

    /**
     * Defaults to the JDK running this process.
     */
    fun findJavaExecutable(javaHome: Path = Path.of(getCurrentJavaHome())): Path =
        findExecutable(javaHome, "java")

    /**
     * Fails when the Java home has no javac, for example a bare runtime.
     */
    fun findJavaCompilerExecutable(javaHome: Path): Path = findExecutable(javaHome, "javac")

    /**
     * The class path of this process with every entry made absolute, so a child started in another
     * working directory still finds the classes.
     */
    fun getCurrentClassPath(): List<String> =
        System.getProperty("java.class.path")
            .split(File.pathSeparator)
            .filter { it.isNotEmpty() }
            .map { Path.of(it).toAbsolutePath().normalize().toString() }

    private fun findExecutable(javaHome: Path, name: String): Path {
        val executable = javaHome.resolve("bin").resolve(if (isWindows) "$name.exe" else name)
        // Throws IllegalStateException naming the tool and the home when the file is missing or
        // not executable.
        check(Files.isRegularFile(executable) && Files.isExecutable(executable)) {
            "No $name executable in $javaHome"
        }
        return executable
    }
}
