// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.platform.templates.github

import com.intellij.openapi.progress.ProgressIndicator
import java.io.File
import java.io.IOException
import java.net.URL
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object DownloadUtil {
    /** Downloads into a file beside the output file, then moves it in place. */
    @Throws(IOException::class)
    fun downloadAtomically(indicator: ProgressIndicator?, url: String, outputFile: File) {
        val part = File(outputFile.path + ".part")
        URL(url).openStream().use { input -> part.outputStream().use { input.copyTo(it) } }
        Files.move(part.toPath(), outputFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
