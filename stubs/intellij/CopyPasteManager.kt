// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.ide

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable

/** The IDE's own clipboard. */
class CopyPasteManager {
    @Volatile
    private var contents: Transferable? = null

    fun setContents(content: Transferable) {
        contents = content
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> getContents(flavor: DataFlavor): T? = contents?.takeIf { it.isDataFlavorSupported(flavor) }?.getTransferData(flavor) as T?

    companion object {
        private val instance = CopyPasteManager()

        fun getInstance() = instance
    }
}
