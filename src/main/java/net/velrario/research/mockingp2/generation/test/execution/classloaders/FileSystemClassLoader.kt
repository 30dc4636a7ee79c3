/*
 * Loads classes from the given file-system paths, asking the parent first, which defaults to the
 * system class loader.
 */
package net.velrario.research.mockingp2.generation.test.execution.classloaders

import java.net.URLClassLoader
import java.nio.file.Path

class FileSystemClassLoader(classPath: List<Path>, parent: ClassLoader = ClassLoader.getSystemClassLoader()) : URLClassLoader(
    classPath.map { it.toUri().toURL() }.toTypedArray(), parent
)
