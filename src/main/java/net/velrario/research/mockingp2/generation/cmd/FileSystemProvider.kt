package net.velrario.research.mockingp2.generation.cmd

import okio.FileSystem

/**
 * Hands out the platform file system, so callers needing a different one can be given another
 * provider.
 */
object FileSystemProvider : () -> FileSystem {
    override fun invoke(): FileSystem {
        return FileSystem.SYSTEM
    }
}
