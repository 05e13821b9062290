// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.ide.impl

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile

/** The stand-in has no project view: selecting in it does nothing. */
class ProjectPaneSelectInTarget(private val project: Project) {
    fun select(file: PsiFile, requestFocus: Boolean) {}
}
