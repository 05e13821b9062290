package com.cyremex.intellij.core.utils

/**
 * A value, or the reason why there is none.
 */
class CyremexResult<T>(val value: T?, val throwable: Throwable = UndefinedException()) {
    /**
     * Stands for a missing value whose cause is not known.
     */
    class UndefinedException : Exception()
}
