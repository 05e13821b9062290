/*
 * Maps IDE files onto the Xcode project model: which targets build a file, and which group or file
 * reference in a PBXProjectFile points at a VirtualFile. The reference lookups scan the project's
 * file references in order, compare resolved files, and return null on null input or no match.
 * findPBXProjectFile picks the workspace project named like the IDE project.
 */
package com.cyremex.intellij.plugin.actions.util

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.model.PBXFileReference
import com.jetbrains.cidr.xcode.model.PBXGroup
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import java.nio.file.Paths

object PBXTargetHelper {

    private const val FILE_EXT_SEPARATOR = "."
    private const val FILE_EXT_HEADER = "h"
    private const val FILE_EXT_IMPL = "m"

    /**
     * A header is resolved through its sibling implementation, e.g. Foo.h through Foo.m in the
     * same folder; if that file isn't in the project, getTargets(null) is used instead.
     */
    fun getTargets(pbxProject: PBXProjectFile, file: VirtualFile): List<PBXTarget> {
        var targetsFile: VirtualFile? = null
        val fileExt = file.extension

        if (FILE_EXT_HEADER == fileExt) {
            val parentFolderPath = file.parent.canonicalPath
            val implFilePath = file.nameWithoutExtension + FILE_EXT_SEPARATOR + FILE_EXT_IMPL
            // The !! throws if the parent folder has no canonical path.
            val fullFilePath = Paths.get(parentFolderPath!!, implFilePath).toString()

            // Refreshing first lets a file that exists on disk but is not yet known to the VFS be
            // found; null when absent.
            val implFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(fullFilePath)
            targetsFile = if (pbxProject.containsFile(implFile)) implFile else null
        } else {
            targetsFile = file
        }
        val targets: List<PBXTarget>
        if (targetsFile == null) {
            targets = pbxProject.getTargets(null)
        } else {
            targets = pbxProject.getTargetsFor(targetsFile, PBXTarget::class.java, true)
        }
        return targets
    }

    fun findVirtualFilePBXGroup(project: PBXProjectFile?, virtualFile: VirtualFile?): PBXGroup? {
        if (virtualFile == null) {
            return null
        }
        if (project != null) {
            for (fileRef in project.fileReferences) {
                if (virtualFile == fileRef.findFile()) {
                    return fileRef.parent
                }
            }
        }
        return null
    }

    /**
     * Same scan as findVirtualFilePBXGroup, but returns the first matching reference itself.
     */
    fun findVirtualFilePBXReference(project: PBXProjectFile?, virtualFile: VirtualFile?): PBXFileReference? {
        if (virtualFile == null) {
            return null
        }
        if (project != null) {
            for (fileRef in project.fileReferences) {
                if (virtualFile == fileRef.findFile()) {
                    return fileRef
                }
            }
        }
        return null
    }

    fun findPBXProjectFile(project: Project): PBXProjectFile? {
        val instance = XcodeMetaData.getInstance(project)
        for (pbxProject in instance.workspaceProjects) {
            // Only an exact name match counts; the first such project wins.
            if (pbxProject?.name != null && pbxProject.name == project.name) {
                return pbxProject
            }
        }
        return null
    }
}
