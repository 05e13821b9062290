// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.diagnostic

import java.util.logging.Level

/** Logs through java.util.logging; never throws. */
class Logger private constructor(category: String) {
    private val log = java.util.logging.Logger.getLogger(category)

    fun info(message: String) = log.info(message)

    /**
     * Only logs; the platform's test logger fails the test on an error.
     */
    fun error(message: String, t: Throwable? = null) = log.log(Level.SEVERE, message, t)

    companion object {
        fun getInstance(category: String) = Logger(category)
    }
}
