/*
 * Path helpers for working directories, copying, recursive deletion and scoped temporary paths.
 * Both `use` overloads run a block and then delete the path recursively in a `finally`, so cleanup
 * happens even when the block throws. The NIO overload converts to an okio path and back so that
 * it shares the same cleanup.
 */
package net.velrario.research.mockingp2.utils

import java.io.File
import java.nio.file.FileSystem
import java.nio.file.Files
import java.nio.file.Path
import java.util.stream.Collectors
import kotlin.io.path.exists
import okio.Path.Companion.toOkioPath

val currentWorkingDirectory: Path = Path.of(System.getProperty("user.dir")).toAbsolutePath().normalize()
val userHomeDirectory: Path = Path.of(System.getProperty("user.home")).toAbsolutePath().normalize()

val FileSystem.pathSeparator: String get() = File.pathSeparator

/**
 * Recursively copy a directory or a file to another.
 *
 * @return whether the copy completed.
 */
fun Path.copyRecursively(target: Path, overwrite: Boolean = false): Boolean {
    return this.toFile().copyRecursively(target.toFile(), overwrite)
}

fun Path.deleteRecursively(): Boolean {
    // A missing path returns false without walking anything.
    if (!this.exists()) return false
    // Deepest paths first, so directories are emptied before they are deleted
    return Files.walk(this.toRealPath())
        .collect(Collectors.toList())
        .sortedByDescending { it.nameCount }
        .fold(true) { acc, path -> if (acc) Files.deleteIfExists(path) else false }
}

fun Path.deleteOnExit() {
    this.toFile().deleteOnExit()
}

inline fun <R> okio.Path.use(block: (okio.Path) -> R): R {
    try {
        return block(this)
    } finally {
        okio.FileSystem.SYSTEM.deleteRecursively(this)
    }
}

inline fun <R> Path.use(block: (Path) -> R): R {
    return this.toOkioPath().use { block(it.toNioPath()) }
}
