// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

/** The files open in editors. */
class FileEditorManager {
    val openFiles = ArrayList<VirtualFile>()

    fun isFileOpen(file: VirtualFile) = file in openFiles

    fun closeFile(file: VirtualFile) {
        openFiles.remove(file)
    }

    fun openFile(file: VirtualFile, focusEditor: Boolean, searchForOpen: Boolean) {
        if (file !in openFiles) openFiles.add(file)
    }

    companion object {
        fun getInstance(project: Project) = project.getService(FileEditorManager::class.java) { FileEditorManager() }
    }
}
