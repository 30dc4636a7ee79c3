package net.velrario.research.mockingp2.benchmark

import okio.FileSystem

private object DefaultFileSystem : () -> FileSystem {
    /**
     * Always returns the host file system, so reads and writes hit disk.
     */
    override fun invoke(): FileSystem = FileSystem.SYSTEM
}
