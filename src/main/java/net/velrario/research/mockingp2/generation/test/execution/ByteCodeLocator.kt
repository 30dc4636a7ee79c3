/*
 * Returns a class's bytecode by name, preferring the in-memory map, otherwise reading the first
 * matching .class file among classpath directories in list order.
 */
package net.velrario.research.mockingp2.generation.test.execution

import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path

class ByteCodeLocator(
    private val classPath: List<Path>,
    private val inMemoryClassProvider: Map<String, ByteArray> = emptyMap()
) {
    init {
        // Any non-directory entry, such as a jar, fails construction.
        require(classPath.all { Files.isDirectory(it) }) { "Only directories are supported currently" }
    }

    fun readByteCode(className: String): ByteArray {
        inMemoryClassProvider[className]?.let { return it }

        val separator = FileSystems.getDefault().separator
        // For example, "a.b.C" becomes "a/b/C.class" where the separator is "/".
        val relativePath = className.replace(".", separator) + ".class"
        val path = classPath
            .map { it.resolve(relativePath) }
            .firstOrNull { Files.isRegularFile(it) }

        return if (path != null) Files.readAllBytes(path)
        else throw ClassNotFoundException()
    }
}
