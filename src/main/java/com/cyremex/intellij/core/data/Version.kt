package com.cyremex.intellij.core.data

/**
 * The target Swift version, with the label that the converter service takes.
 */
enum class Version(val label: String) {
    LATEST("5.8"),
    LEGACY("5.7.2")
}
