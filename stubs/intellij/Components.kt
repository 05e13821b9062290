// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.ui.components

import java.awt.Color
import java.awt.Font
import javax.swing.JEditorPane
import javax.swing.event.HyperlinkListener

/** A read-only HTML pane; HTML wraps its lines whatever [lineWrap] says. */
fun htmlComponent(text: String, font: Font?, background: Color?, foreground: Color?, lineWrap: Boolean,
                  hyperlinkListener: HyperlinkListener?): JEditorPane = JEditorPane("text/html", text).apply {
    isEditable = false
    putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, true)
    this.font = font
    this.background = background
    this.foreground = foreground
    hyperlinkListener?.let(::addHyperlinkListener)
}
