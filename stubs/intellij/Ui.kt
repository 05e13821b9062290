// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.ui

import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JLabel
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/** A label shown as a link; a click activates its listeners. */
class HyperlinkLabel(text: String) : JLabel("<html><a href=''>$text</a></html>") {
    fun addHyperlinkListener(listener: HyperlinkListener) {
        cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
        addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Any click fires here; the platform's label wants a left click on the link.
                listener.hyperlinkUpdate(HyperlinkEvent(this@HyperlinkLabel, HyperlinkEvent.EventType.ACTIVATED, null))
            }
        })
    }
}

abstract class HyperlinkAdapter : HyperlinkListener {
    override fun hyperlinkUpdate(e: HyperlinkEvent) {
        if (e.eventType == HyperlinkEvent.EventType.ACTIVATED) hyperlinkActivated(e)
    }

    protected abstract fun hyperlinkActivated(e: HyperlinkEvent)
}
