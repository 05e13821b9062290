// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.options

import javax.swing.JComponent

class ConfigurationException(message: String) : Exception(message)

/** A settings page. */
interface Configurable {
    fun getDisplayName(): String

    /**
     * Abstract here; the platform's default returns null.
     */
    fun getHelpTopic(): String?

    fun createComponent(): JComponent?

    fun isModified(): Boolean

    @Throws(ConfigurationException::class)
    fun apply()

    fun reset()

    fun disposeUIResources()
}
