package com.cyremex.intellij

/**
 * The Swift output of a code conversion, with its failure or warning message.
 */
class SwiftResponse(val output: String? = null) {
    var failed = false
        private set

    var errorMessage: String? = null
        private set

    /**
     * Indicate if the warning ends the conversion, so that its output is not used.
     */
    var completingWarning = false

    fun withFailedState(message: String): SwiftResponse {
        failed = true
        errorMessage = message
        return this
    }

    fun withWarningState(message: String): SwiftResponse {
        errorMessage = message
        return this
    }
}
