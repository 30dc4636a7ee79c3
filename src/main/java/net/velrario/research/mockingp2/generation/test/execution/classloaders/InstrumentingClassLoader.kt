/*
 * Loads classes from the given paths and passes each class's bytes through the instrumenter before
 * defining it. Names matching a fallback prefix are loaded by the system loader instead, so
 * classes such as the callback object keep one shared identity.
 */
@file:Suppress("JAVA_MODULE_DOES_NOT_EXPORT_PACKAGE")

package net.velrario.research.mockingp2.generation.test.execution.classloaders

import java.net.URLClassLoader
import java.nio.file.Path
import java.security.AccessController
import jdk.internal.loader.URLClassPath
import mu.KotlinLogging

class InstrumentingClassLoader(classPath: List<Path>, private val instrumenter: (String, ByteArray) -> ByteArray) :
    URLClassLoader(classPath.map { it.toUri().toURL() }.toTypedArray(), getSystemClassLoader().parent) {

    private val logger = KotlinLogging.logger { }

    private val acc = AccessController.getContext()
    private val ucp = URLClassPath(urLs, acc)

    // Classes with these prefixes are delegated to the system class loader
    private val fallbackPrefixes = setOf(
        "org.junit.Test",
        "org.junit.jupiter.api.Test",
        "net.velrario."
    )

    override fun loadClass(name: String): Class<*> {
        // Prefix matching means any class under net.velrario. bypasses instrumentation.
        return if (fallbackPrefixes.any { name.startsWith(it) }) getSystemClassLoader().loadClass(name) else super.loadClass(name)
    }

    override fun findClass(name: String): Class<*> {
        val path = name.replace('.', '/') + ".class"
        // Bytes are read through the separate class path rather than the inherited loader.
        val resource = ucp.getResource(path, false)
        val byteCode = resource?.byteBuffer?.array() ?: resource?.bytes
        ?: throw ClassNotFoundException("Can not find class $name")
        val instrumentedByteCode = instrumenter(name, byteCode)
        val c = defineClass(name, instrumentedByteCode, 0, instrumentedByteCode.size)
        logger.debug("Instrumented and loaded $name")
        return c
    }

    // Defines the given bytes as they are, without calling the instrumenter.
    fun defineClass(name: String, byteCode: ByteArray): Class<*> = defineClass(name, byteCode, 0, byteCode.size)

    // The separate class path opens the archives too, so it is closed with the loader.
    override fun close() {
        ucp.closeLoaders()
        super.close()
    }

}
