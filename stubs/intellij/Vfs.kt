// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.vfs

import java.io.File
import java.io.IOException

/** A real file, known by its absolute path. */
class VirtualFile(file: File) {
    private val file = file.absoluteFile.normalize()

    val name: String get() = file.name

    val nameWithoutExtension: String get() = file.nameWithoutExtension

    val extension: String? get() = file.extension.ifEmpty { null }

    val path: String get() = file.path

    val canonicalPath: String? get() = file.canonicalPath

    val parent: VirtualFile get() = VirtualFile(file.parentFile)

    val isDirectory: Boolean get() = file.isDirectory

    fun exists() = file.exists()

    fun findChild(name: String) = LocalFileSystem.getInstance().refreshAndFindFileByPath(File(file, name).path)

    @Throws(IOException::class)
    fun delete(requestor: Any?) {
        if (!file.delete()) throw IOException("Failed to delete $path")
    }

    override fun equals(other: Any?) = other is VirtualFile && other.path == path

    override fun hashCode() = path.hashCode()

    override fun toString() = path
}

class LocalFileSystem {
    fun refreshAndFindFileByPath(path: String): VirtualFile? = File(path).takeIf { it.exists() }?.let(::VirtualFile)

    companion object {
        private val instance = LocalFileSystem()

        fun getInstance() = instance
    }
}
