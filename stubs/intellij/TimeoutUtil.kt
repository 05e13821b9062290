// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.util

object TimeoutUtil {
    fun sleep(millis: Long) = Thread.sleep(millis)
}
