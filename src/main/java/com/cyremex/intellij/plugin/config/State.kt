package com.cyremex.intellij.plugin.config

import com.cyremex.intellij.core.data.Version

/**
 * The settings of the plug-in.
 */
class State {
    var apiKey: String = ""

    var isDeleteSourceFiles: Boolean = false

    var swiftVersion: Version = Version.LATEST
}
