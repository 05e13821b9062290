// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.util.io

import java.io.File
import java.util.UUID

object FileUtil {
    fun generateRandomTemporaryPath() = File(System.getProperty("java.io.tmpdir"), UUID.randomUUID().toString())
}
