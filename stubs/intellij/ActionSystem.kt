// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class AnAction {
    open fun update(e: AnActionEvent) {}

    abstract fun actionPerformed(e: AnActionEvent)
}

/**
 * Unlike the platform's AnActionEvent, which reads from a DataContext, this stub looks data up in
 * a plain map given to its constructor.
 */
class AnActionEvent(private val data: Map<DataKey<*>, Any>, val presentation: Presentation = Presentation()) {
    val project: Project? get() = getData(CommonDataKeys.PROJECT)

    @Suppress("UNCHECKED_CAST")
    fun <T> getData(key: DataKey<T>): T? = data[key] as T?

    fun <T> getRequiredData(key: DataKey<T>): T = getData(key) ?: throw IllegalStateException("No ${key.name} in the event")
}

class Presentation {
    var isEnabled = true

    @JvmField
    var text: String? = null

    fun setText(text: String?) {
        this.text = text
    }
}

class DataKey<T>(val name: String)

object CommonDataKeys {
    val PROJECT = DataKey<Project>("project")
    val EDITOR = DataKey<Editor>("editor")
}

object PlatformDataKeys {
    val VIRTUAL_FILE_ARRAY = DataKey<Array<VirtualFile>>("virtualFileArray")
}
