// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.progress

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project

class ProgressIndicator {
    var text: String? = null

    var fraction = 0.0

    var isCanceled = false
        private set

    fun cancel() {
        isCanceled = true
    }
}

abstract class Task(val project: Project?, val title: String) {
    /**
     * No onSuccess or onFinished follows here, unlike the platform's Task.
     */
    abstract fun run(progressIndicator: ProgressIndicator)

    abstract class Backgroundable(project: Project?, title: String) : Task(project, title)
}

class ProgressManager {
    /** Runs the task on a pooled thread. */
    fun run(task: Task) = ApplicationManager.getApplication().executeOnPooledThread { task.run(ProgressIndicator()) }

    companion object {
        private val instance = ProgressManager()

        fun getInstance() = instance
    }
}
