package com.cyremex.intellij.core.data

/**
 * The state of a file conversion, as the converter service reports it.
 */
enum class ConversionStatus {
    New,
    Processing,
    Completed,
    Failed
}
