/*
 * Editor action that takes the clipboard's text, runs it through ActionHelper's conversion and
 * puts the result in place of the editor selection. The update method enables it only when a
 * project and an editor exist and the clipboard holds non-empty text.
 */
package com.cyremex.intellij.plugin.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.cyremex.intellij.plugin.actions.util.ActionHelper

import java.awt.datatransfer.DataFlavor

class PasteAction : AnAction() {
    override fun update(e: AnActionEvent) {
        val project: Project? = e.getData(CommonDataKeys.PROJECT)
        val editor: Editor? = e.getData(CommonDataKeys.EDITOR)
        // getContents gives null when the clipboard has no string flavor, so non-text clipboard
        // content disables the action.
        val lastCopyPasteStringContent: String? = CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor)

        val isActionEnabled = project != null && editor != null
                && lastCopyPasteStringContent != null && lastCopyPasteStringContent.isNotEmpty()

        e.presentation.isEnabled = isActionEnabled
    }

    override fun actionPerformed(e: AnActionEvent) {
        val project: Project = e.getRequiredData(CommonDataKeys.PROJECT)
        val editor: Editor = e.getRequiredData(CommonDataKeys.EDITOR)

        // The clipboard is read again here instead of reusing what update saw. If it no longer
        // holds text, orEmpty passes an empty string to the conversion.
        val pastedString: String? = CopyPasteManager.getInstance().getContents(DataFlavor.stringFlavor)

        ActionHelper.convertCodeAndHandleErrors(pastedString.orEmpty(), true) { convertResult ->
            ActionHelper.replaceSelection(convertResult, project, editor)
        }
    }
}
