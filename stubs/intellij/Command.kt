// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.command

import com.intellij.openapi.project.Project

object WriteCommandAction {
    fun runWriteCommandAction(project: Project?, command: Runnable) = command.run()
}
