// Stand-in for AppCode's Xcode project model, which no registry serves: only what the Cyremex plug-in calls.
// The open project holds one Xcode project named as it, with its Objective-C and Swift files, a group per folder and one target.
package com.jetbrains.cidr.xcode.model

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.io.File

class PBXGroup(val path: String)

/** A target builds its source files: all but the headers. */
class PBXTarget(val name: String) {
    val members = HashSet<String>()
}

class PBXFileReference(val path: String, val parent: PBXGroup) {
    fun findFile() = LocalFileSystem.getInstance().refreshAndFindFileByPath(path)

    override fun toString() = path
}

class PBXProjectFile(val name: String, folder: File) {
    private val groups = HashMap<String, PBXGroup>()

    private val target = PBXTarget(name)

    val fileReferences = ArrayList<PBXFileReference>()

    val manipulator = Manipulator()

    init {
        for (file in folder.walk().filter { it.extension in setOf("h", "m", "mm", "swift") }) {
            manipulator.addFile(file.path, arrayOf(target), groups.getOrPut(file.parent) { PBXGroup(file.parent) }, false)
        }
    }

    fun containsFile(file: VirtualFile?) = fileReferences.any { it.path == file?.path }

    /** The targets of that name; all of them when it is null. */
    fun getTargets(name: String?) = listOf(target).filter { name == null || it.name == name }

    fun getTargetsFor(file: VirtualFile, type: Class<out PBXTarget>, includeAll: Boolean) = listOf(target).filter { file.path in it.members }

    inner class Manipulator {
        fun addFile(path: String, targets: Array<PBXTarget>, group: PBXGroup, copyIfNeeded: Boolean) {
            val file = VirtualFile(File(path))
            fileReferences.add(PBXFileReference(file.path, group))
            if (file.extension != "h") targets.forEach { it.members.add(file.path) }
        }

        fun removeReference(reference: PBXFileReference) {
            fileReferences.remove(reference)
            target.members.remove(reference.path)
        }
    }
}

class XcodeMetaData(project: Project) {
    val workspaceProjects = listOf(PBXProjectFile(project.name, File(project.basePath)))

    companion object {
        fun getInstance(project: Project) = project.getService(XcodeMetaData::class.java) { XcodeMetaData(project) }
    }
}
