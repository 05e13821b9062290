/*
 * Packs files into a flat zip for upload, unpacks a zip next to itself, and copies single files.
 * Entries carry only file names, so folder structure is lost both ways. zip throws ZipException on
 * a repeated name, while unzip lets a later entry overwrite an earlier file.
 */
package com.cyremex.intellij.core.utils

import org.apache.commons.io.FileUtils
import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object FileHelper {
    /**
     * Zips the files under their names and returns the path of the zip.
     */
    @Throws(IOException::class)
    fun zip(zipPath: String, vararg paths: String): String? {
        // use closes the stream even when a copy fails, and a partial zip may then be left behind.
        ZipOutputStream(File(zipPath).outputStream()).use { zip ->
            for (path in paths) {
                val file = File(path)
                zip.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return zipPath
    }

    @Throws(IOException::class)
    fun copy(from: String, to: String) {
        FileUtils.copyFile(File(from), File(to))
    }

    /**
     * Extracts the zip's files beside it and returns their paths.
     */
    @Throws(IOException::class)
    fun unzip(zipPath: String): Array<String>? {
        val folder = File(zipPath).absoluteFile.parentFile
        val paths = ArrayList<String>()
        ZipInputStream(File(zipPath).inputStream()).use { zip ->
            for (entry in generateSequence { zip.nextEntry }.filterNot { it.isDirectory }) {
                // Only the last name part is kept, so entry src/A.swift is written to the zip's
                // folder as A.swift.
                val file = File(folder, File(entry.name).name)
                // copyTo stops at the end of the current entry, because the zip stream reports end
                // of data there.
                file.outputStream().use { zip.copyTo(it) }
                paths.add(file.path)
            }
        }
        return paths.toTypedArray()
    }
}
