// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.psi

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

class PsiFile(val virtualFile: VirtualFile)

class PsiManager {
    fun findFile(file: VirtualFile): PsiFile? = if (file.exists()) PsiFile(file) else null

    companion object {
        fun getInstance(project: Project) = PsiManager()
    }
}
