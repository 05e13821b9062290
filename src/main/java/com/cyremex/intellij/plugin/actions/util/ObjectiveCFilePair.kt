/*
 * Mutable holder for an optional header and an optional source VirtualFile.
 */
package com.cyremex.intellij.plugin.actions.util

import com.intellij.openapi.vfs.VirtualFile

data class ObjectiveCFilePair(
        var header: VirtualFile? = null,
        var source: VirtualFile? = null
)
