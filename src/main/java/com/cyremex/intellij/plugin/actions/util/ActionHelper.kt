/*
 * Helpers behind the editor actions that convert Objective-C files and snippets through a remote
 * API. Whole files are paired header-with-source, zipped, sent with sendForConversion, and then
 * polled with waitForConversionResponse until they leave the converting state; results arrive as a
 * zip that unzipFiles expands. Snippets go through convertCode, which maps the API reply or an
 * exception to a SwiftResponse. convertCodeAndHandleErrors then turns that into a notification
 * and, if there is output, a call to the caller's action.
 */
package com.cyremex.intellij.plugin.actions.util

import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.TimeoutUtil
import com.cyremex.intellij.SwiftResponse
import com.cyremex.intellij.core.Cyremex
import com.cyremex.intellij.core.api.converter.ConversionStatusResponse
import com.cyremex.intellij.core.api.converter.ConvertCodeResponse
import com.cyremex.intellij.core.data.ConversionStatus
import com.cyremex.intellij.core.utils.FileHelper
import com.cyremex.intellij.core.utils.CyremexResult
import com.cyremex.intellij.plugin.Notify

import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.nio.file.Files
import java.nio.file.Paths
import java.util.UUID

import org.apache.commons.io.FilenameUtils

object ActionHelper {
    private val LOG: Logger = Logger.getInstance("Cyremex::ActionHelper")

    /**
     * Order matters: index 0 is the header extension and indexes 1 and 2 are the source
     * extensions, as the constants below assume.
     */
    val ALLOWED_EXTENSIONS = arrayOf("h", "m", "mm")

    private const val INDEX_EXTENSION_HEADER = 0
    private const val INDEX_EXTENSION_SOURCE1 = 1
    private const val INDEX_EXTENSION_SOURCE2 = 2

    /**
     * Matching is exact and case-sensitive, so "H" or ".h" is rejected; null or empty gives false.
     */
    fun isAllowedExtension(fileExtension: String?): Boolean {
        LOG.info("isAllowedExtension (fileExtension: $fileExtension )")
        return if (fileExtension.isNullOrEmpty()) false else
            ALLOWED_EXTENSIONS.any { allowed -> allowed == fileExtension }
    }

    fun isHeaderExtension(fileExtension: String?): Boolean {
        LOG.info("isHeaderExtension (fileExtension: $fileExtension )")
        return if (fileExtension.isNullOrEmpty()) false else fileExtension == ALLOWED_EXTENSIONS[INDEX_EXTENSION_HEADER]
    }

    fun isSourceExtension(fileExtension: String?): Boolean {
        LOG.info("isSourceExtension (fileExtension: $fileExtension )")
        return if (fileExtension.isNullOrEmpty()) false else
            fileExtension == ALLOWED_EXTENSIONS[INDEX_EXTENSION_SOURCE1]
                    || fileExtension == ALLOWED_EXTENSIONS[INDEX_EXTENSION_SOURCE2]
    }

    /**
     * Swaps the extension for "h" in the same folder, e.g. "Foo.m" looks for "Foo.h"; returns null
     * when no such sibling exists.
     */
    fun findRelatedHeaderFile(virtualFile: VirtualFile): VirtualFile? {
        val relatedFilename = "${virtualFile.nameWithoutExtension}${FilenameUtils.EXTENSION_SEPARATOR_STR}${ALLOWED_EXTENSIONS[INDEX_EXTENSION_HEADER]}"
        return virtualFile.parent.findChild(relatedFilename)
    }

    /**
     * For "Foo.h" it tries "Foo.m" first and falls back to "Foo.mm", so when both exist the ".m"
     * file wins.
     */
    fun findRelatedSourceFile(virtualFile: VirtualFile): VirtualFile? {
        val relatedFilename1 = "${virtualFile.nameWithoutExtension}${FilenameUtils.EXTENSION_SEPARATOR_STR}${ALLOWED_EXTENSIONS[INDEX_EXTENSION_SOURCE1]}"
        val relatedFilename2 = "${virtualFile.nameWithoutExtension}${FilenameUtils.EXTENSION_SEPARATOR_STR}${ALLOWED_EXTENSIONS[INDEX_EXTENSION_SOURCE2]}"

        var relatedFile = virtualFile.parent.findChild(relatedFilename1)
        if (relatedFile != null) return relatedFile

        relatedFile = virtualFile.parent.findChild(relatedFilename2)

        return relatedFile
    }

    /**
     * With 120 tries 500 ms apart, polling sleeps at most 119 times, about 59.5 seconds plus
     * request time, before giving up.
     */
    private const val DELAY_CHECK_FILE_CONVERSION_STATUS_MS: Long = 500
    private const val COUNT_CHECK_FILE_CONVERSION_TRIES: Long = 120

    /**
     * Starts at Invalid, so a failed request, an IOException or any status other than New or
     * Processing ends polling in waitForConversionResponse.
     */
    private fun checkConvertFilesStatus(conversionId: String?): ConvertStatus {
        var status = ConvertStatus.Invalid

        try {
            val response: ConversionStatusResponse? = Cyremex.getConversionStatus(conversionId)
            // A successful response wins over its status field; New and Processing both count as
            // still converting.
            if (response != null && response.success) {
                status = ConvertStatus.Success
            } else if (response?.status == ConversionStatus.New || response?.status == ConversionStatus.Processing) {
                status = ConvertStatus.Converting
            }

            // The result URL and current file name are copied onto the returned status, even for
            // Invalid, so callers read them from the status value.
            with(status) {
                fileUrl = response?.response
                currentlyConvertedFile = response?.currentlyConvertedFile
            }
        } catch (e: IOException) {
            LOG.error("checkConvertStatus failed: ${e.localizedMessage}")
            e.printStackTrace()
        }

        LOG.info("checkConvertStatus (conversionId: $conversionId ) -> $status")

        return status
    }

    /**
     * Blocks the calling thread, so it is meant for a background task whose indicator text shows
     * which file the server reports as in progress.
     */
    fun waitForConversionResponse(conversionId: String, progressIndicator: ProgressIndicator): ConvertStatus {
        LOG.info("waitForConversionResponse (conversionId: $conversionId )")
        var triesCount = 0
        var lastResult: ConvertStatus

        progressIndicator.text = "Converting file(s)..."

        do {
            triesCount++
            lastResult = checkConvertFilesStatus(conversionId)

            val currentFile = lastResult.currentlyConvertedFile

            if (lastResult == ConvertStatus.Converting && !currentFile.isNullOrEmpty()) {
                progressIndicator.text = "Converting %s...".format(currentFile)
            } else {
                progressIndicator.text = "Converting file(s)..."
            }

            // The limit applies only while still converting; on the 120th Converting reply the
            // loop stops without a further sleep, and the last file name is kept on OutOfTries.
            if (lastResult == ConvertStatus.Converting && triesCount >= COUNT_CHECK_FILE_CONVERSION_TRIES) {
                lastResult = ConvertStatus.OutOfTries
                with(lastResult) {
                    currentlyConvertedFile = currentFile
                }
                break
            }

            // Also runs after a final Success or Invalid reply, adding one 500 ms pause before the
            // loop condition ends it.
            TimeoutUtil.sleep(DELAY_CHECK_FILE_CONVERSION_STATUS_MS)
        } while (lastResult == ConvertStatus.Converting)

        LOG.info("waitForConversionResponse () -> $lastResult")

        return lastResult
    }

    /**
     * Writes a zip of the given paths under a random temporary path with ".zip" appended; an empty
     * argument list throws before anything is created.
     */
    @Throws(IOException::class)
    fun zipFiles(vararg filePaths: String): File {
        LOG.info("zipFiles (filePaths.length(): ${filePaths.size} )")
        if (filePaths.isEmpty()) throw IOException("No file paths provided")

        val newZipFilePath = "${FileUtil.generateRandomTemporaryPath().path}.zip"
        val zipFilePath = FileHelper.zip(newZipFilePath, *filePaths)
        LOG.info("zipFiles () -> ${zipFilePath!!}")
        return File(zipFilePath)
    }

    @Throws(IOException::class)
    fun unzipFiles(tempZipFilePath: String, destinationFolder: String): Array<String> {
        LOG.info("unzipFiles (tempZipFilePath: $tempZipFilePath; destinationFolder: $destinationFolder )")

        // The archive is copied into the destination folder under a random UUID name, which keeps
        // repeated runs from overwriting each other.
        val destinationZipPath = Paths.get(destinationFolder, UUID.randomUUID().toString()).toString()

        FileHelper.copy(tempZipFilePath, destinationZipPath)

        val result = FileHelper.unzip(destinationZipPath)

        // Deletes only the copied archive; the source archive at tempZipFilePath is left in place.
        Files.delete(Paths.get(destinationZipPath))

        LOG.info("unzipFiles () -> count:${result!!.size}")

        return result
    }

    /**
     * Returns the service's result for the uploaded zip; its String value is what
     * waitForConversionResponse takes as the conversion id.
     */
    fun sendForConversion(zipFile: File): CyremexResult<String> {
        LOG.info("sendForConversion (zipFile: $zipFile )")
        return Cyremex.convertZipFile(zipFile)
    }

    /**
     * newString must be non-null; it replaces the current selection, or inserts at the caret when
     * nothing is selected.
     */
    fun replaceSelection(newString: String?, project: Project, editor: Editor) {
        LOG.info("replaceSelection (newString.length(): ${if (newString != null) newString.length else "null"} )")
        val document = editor.document
        val selectionModel = editor.selectionModel
        // Offsets are read inside the write command so they match the document state at the moment
        // of the edit, which also makes the change undoable.
        WriteCommandAction.runWriteCommandAction(project) {
            val selectionStart = selectionModel.selectionStart
            val selectionEnd = selectionModel.selectionEnd
            document.replaceString(selectionStart, selectionEnd, newString!!)
        }
        // Clearing the selection afterwards leaves the caret without the replaced text
        // highlighted.
        selectionModel.removeSelection()
    }

    /**
     * Returns true exactly when withSuccessAction ran. A failed response that still carries output
     * warns and applies it, a failure without output only shows an error, and a warning marked
     * completingWarning stops before the action.
     */
    fun convertCodeAndHandleErrors(input: String, noHeader: Boolean, withSuccessAction: (String) -> Unit): Boolean {
        LOG.info("convertCodeAndHandleErrors (input.length(): ${input.length}; noHeader: $noHeader; withSuccessAction = $withSuccessAction)")
        val response: SwiftResponse = convertCode(input, noHeader)
        val errorMessage = response.errorMessage

        if (response.failed) {
            val message = errorMessage ?: "Conversion failed."
            if (response.output.isNullOrEmpty()) {
                Notify.notifyUserError(message)
                return false
            } else {
                Notify.notifyUserWarning(message)
                withSuccessAction(response.output)
                return true
            }
        } else {
            if (!errorMessage.isNullOrEmpty()) {
                Notify.notifyUserWarning(errorMessage)
                // For example, a "500" status sets this flag in convertCode, so the user sees the
                // warning and nothing is inserted.
                if (response.completingWarning) {
                    return false
                }
            }
            withSuccessAction(response.output!!)
            return true
        }
    }

    /**
     * Never throws for I/O errors: a timeout, any other IOException and a null reply each become a
     * failed SwiftResponse with a readable message.
     */
    fun convertCode(input: String, noHeader: Boolean): SwiftResponse {
        LOG.info("convertCode (input.length(): ${input.length} ; noHeader: $noHeader )")

        // A timeout is tracked apart from other I/O errors because both leave convertResponse
        // null, yet they need different messages.
        var isSocketTimeoutException = false
        val convertResponse: ConvertCodeResponse? = try {
            Cyremex.convertCode(input, noHeader)
        } catch (socketTimeoutException: SocketTimeoutException) {
            isSocketTimeoutException = true
            socketTimeoutException.printStackTrace()
            null
        } catch (ioException: IOException) {
            ioException.printStackTrace()
            null
        }

        return when {
            isSocketTimeoutException -> {
                val message = "The conversion request has timed out. Break the file into smaller parts or write us at contact@vendor.example if the issue persists."
                SwiftResponse().apply { withFailedState(message) }
            }
            convertResponse != null -> {
                val swiftResponse = SwiftResponse(convertResponse.convertedResponse)

                // Checked before isSuccess, so a "500" reply is a warning rather than a failure
                // whatever its success flag says.
                if ("500" == convertResponse.status) {
                    swiftResponse.withWarningState("The conversion returned no output.")
                    swiftResponse.completingWarning = true
                    return swiftResponse
                }

                val responseMsg = convertResponse.message

                if (!convertResponse.isSuccess) {
                    // A missing message takes precedence: a "401" reply without a message gets the
                    // generic text, not the API-key text.
                    val message = when {
                        responseMsg == null -> "Cyremex API request has failed. Please verify that the input code is valid and check the API key in Preferences -> Tools -> Cyremex."
                        "401" == convertResponse.status -> "Failed to convert the code. Please verify that you have entered a valid API key in Preferences -> Tools -> Cyremex."
                        else -> responseMsg
                    }
                    swiftResponse.withFailedState(message)
                } else if (responseMsg != null) {
                    swiftResponse.withWarningState(responseMsg)
                }

                swiftResponse
            }
            else -> {
                // Reached only when a non-timeout IOException was caught or the service returned
                // null.
                SwiftResponse().apply { withFailedState("Cyremex API request has failed. Please verify that the input code is valid and check the API key in Preferences -> Tools -> Cyremex.") }
            }
        }
    }
}
