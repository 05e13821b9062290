/*
 * Editor action that runs the selected text through ActionHelper's conversion and writes the
 * result back over that selection. The update method enables it only when a project, an editor and
 * a non-empty selection exist, and actionPerformed relies on that when it reads the project and
 * editor as required data.
 */
package com.cyremex.intellij.plugin.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.cyremex.intellij.plugin.actions.util.ActionHelper

class ConvertSelectionAction : AnAction() {
    override fun update(e: AnActionEvent) {
        val project: Project? = e.getData(CommonDataKeys.PROJECT)
        val editor: Editor? = e.getData(CommonDataKeys.EDITOR)

        // The checks short-circuit, so selectionModel is read only after editor is known to be
        // non-null.
        val isActionEnabled = project != null && editor != null && editor.selectionModel.hasSelection()


        e.presentation.isEnabled = isActionEnabled
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project: Project = e.getRequiredData(CommonDataKeys.PROJECT)
        val editor: Editor = e.getRequiredData(CommonDataKeys.EDITOR)

        // Because selectedText is nullable, orEmpty turns a missing selection into an empty string
        // before conversion.
        ActionHelper.convertCodeAndHandleErrors(editor.selectionModel.selectedText.orEmpty(), true) { convertResult ->
            ActionHelper.replaceSelection(convertResult, project, editor)
        }
    }
}
