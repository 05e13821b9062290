// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.editor

class Document(text: String) {
    var text = text
        private set

    fun replaceString(startOffset: Int, endOffset: Int, s: CharSequence) {
        text = text.substring(0, startOffset) + s + text.substring(endOffset)
    }
}

/** The selection; with none, both ends sit at the caret. */
class SelectionModel(private val document: Document) {
    var selectionStart = 0
        private set

    var selectionEnd = 0
        private set

    val selectedText: String? get() = if (hasSelection()) document.text.substring(selectionStart, selectionEnd) else null

    fun setSelection(startOffset: Int, endOffset: Int) {
        selectionStart = startOffset
        selectionEnd = endOffset
    }

    fun hasSelection() = selectionStart != selectionEnd

    fun removeSelection() = setSelection(selectionEnd, selectionEnd)
}

class Editor(val document: Document) {
    val selectionModel = SelectionModel(document)
}
