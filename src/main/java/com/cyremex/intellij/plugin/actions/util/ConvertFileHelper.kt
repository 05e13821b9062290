/*
 * Runs a file conversion round trip in four steps, each moving a shared ProgressIndicator forward.
 * step1 zips the input paths, sends the archive through ActionHelper and returns a conversion id.
 * step2 hands that id to ActionHelper to wait for a ConvertStatus. step3 downloads a converted
 * archive to a temporary zip, unpacks it into a destination folder and returns the extracted
 * paths. step4 opens the first result and, on the UI thread inside a write action, adds results to
 * the Xcode project and drops the sources. Steps 1 and 3 return null after notifying the user when
 * they fail.
 */
package com.cyremex.intellij.plugin.actions.util

import com.intellij.ide.impl.ProjectPaneSelectInTarget
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.platform.templates.github.DownloadUtil
import com.intellij.psi.PsiManager
import com.jetbrains.cidr.xcode.model.PBXFileReference
import com.jetbrains.cidr.xcode.model.PBXGroup
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.cyremex.intellij.core.utils.CyremexResult
import com.cyremex.intellij.plugin.Notify
import com.cyremex.intellij.plugin.config.Configuration
import java.io.File
import java.io.IOException

object ConvertFileHelper {

    private val LOG: Logger = Logger.getInstance("Cyremex::ConvertFileHelper")

    /**
     * Returns null, with a user notification, if compression or sending fails; the temporary zip
     * is deleted only after an id has been received.
     */
    fun step1_archiveSend(files: Array<String>, progressIndicator: ProgressIndicator): String? {
        progressIndicator.text = "Preparing file(s)..."
        progressIndicator.fraction = 0.1

        val zipFile: File
        try {
            zipFile = ActionHelper.zipFiles(*files)
        } catch (e: IOException) {
            Notify.notifyUserError("Files could not be sent for conversion. Failed to compress converted files.")
            LOG.error("Zip file creation failed", e)
            return null
        }

        progressIndicator.text = "Sending file(s)..."
        progressIndicator.fraction = 0.4

        val conversionIdResponse = ActionHelper.sendForConversion(zipFile)
        val conversionId = conversionIdResponse.value
        if (conversionId == null) {
            // UndefinedException marks a result with no specific cause, so a generic message is
            // shown. Any other throwable's own message reaches the user, with a fixed fallback
            // when its message is null.
            if (conversionIdResponse.throwable !is CyremexResult.UndefinedException) {
                val exceptionMessage = conversionIdResponse.throwable.message ?: "An unknown error has occurred. Please report to contact@converter.example if the issue persists."
                Notify.notifyUserError(exceptionMessage)
                LOG.error("conversionId request not successful: $exceptionMessage")
            } else {
                Notify.notifyUserError("Files could not be sent for conversion. Failed to receive the conversion ID.")
                LOG.error("conversionId == null")
            }

            return null
        }

        // A failed delete is only logged and does not change the result; the id is returned either
        // way.
        if (zipFile.delete()) {
            LOG.info("Zip file deleted : " + zipFile.path)
        } else {
            if (!zipFile.exists()) {
                LOG.error("Zip file does not exist : " + zipFile.path)
            } else {
                LOG.error("Failed to delete : " + zipFile.path)
            }
        }
        return conversionId
    }

    /**
     * Only sets the fraction to 0.6; how long this blocks and what status comes back depend
     * entirely on ActionHelper.waitForConversionResponse.
     */
    fun step2_waitSuccess(conversionId: String, progressIndicator: ProgressIndicator): ConvertStatus {
        progressIndicator.fraction = 0.6
        return ActionHelper.waitForConversionResponse(conversionId, progressIndicator)
    }

    fun step3_downloadExtract(convertedFileUrl: String, destinationFolder: String, progressIndicator: ProgressIndicator): List<String>? {
        progressIndicator.text = "Downloading converted file(s)..."
        progressIndicator.fraction = 0.8

        var downloadedZip: File
        var newZipFilePath: String? = null
        try {
            // A random temporary path plus ".zip" gives each download its own file, which is
            // removed again below.
            newZipFilePath = FileUtil.generateRandomTemporaryPath().path + ".zip"
            LOG.info("Downloading into $newZipFilePath from $convertedFileUrl")
            downloadedZip = File(newZipFilePath)
            DownloadUtil.downloadAtomically(progressIndicator, convertedFileUrl, downloadedZip)
            LOG.info("Downloaded ${downloadedZip.length()} bytes")
        } catch (e: IOException) {
            LOG.error("Failed to download converted archive with error message: ${e.message}")
            e.printStackTrace()
            return null
        }

        progressIndicator.text = "Extracting received file(s)..."
        // The fraction stays at 0.8, so extraction does not move the bar past the download stage.
        progressIndicator.fraction = 0.8

        val unzippedFiles = ArrayList<String>()
        // toList() finishes before addAll runs, so an exception adds nothing. Unzip errors are
        // only logged, and the empty list then turns into a null result with a notification below.
        try {
            unzippedFiles.addAll(ActionHelper.unzipFiles(downloadedZip.path, destinationFolder).toList())
        } catch (e: IOException) {
            LOG.error("Failed to unzip to $destinationFolder", e)
            e.printStackTrace()
        } catch (e: NullPointerException) {
            LOG.error("Failed to unzip to $destinationFolder", e)
            e.printStackTrace()
        }

        // The downloaded zip is deleted whether or not extraction worked.
        if (downloadedZip.delete()) {
            LOG.info("Zip file deleted : $newZipFilePath")
        } else {
            LOG.error("Failed to delete : $newZipFilePath")
        }

        // An archive that unpacks to zero files counts as a failure, even if the download
        // succeeded.
        if (unzippedFiles.size == 0) {
            Notify.notifyUserError("No converted content received from server.")
            LOG.error("unzippedFiles.size() = ${unzippedFiles.size}")
            return null
        }
        return unzippedFiles
    }

    /**
     * Needs a non-empty unzippedFiles because index 0 is read. All work is queued with
     * invokeLater, so this returns at once and nothing is opened or changed until the UI thread
     * runs it.
     */
    fun step4_reveal(eventProject: Project, firstInputVirtualFile: VirtualFile, srcFiles: Array<String>, unzippedFiles: List<String>, progressIndicator: ProgressIndicator) {
        progressIndicator.fraction = 1.0

        ApplicationManager.getApplication().invokeLater(Runnable {
            val firstConvertedVirtualFile = LocalFileSystem.getInstance().refreshAndFindFileByPath(unzippedFiles[0])
            if (firstConvertedVirtualFile != null) {
                val manager = FileEditorManager.getInstance(eventProject)
                // If the converted file is already open, it is closed and the input file is opened
                // without focus. The converted file is then opened with focus below.
                if (manager.isFileOpen(firstConvertedVirtualFile)) {
                    manager.closeFile(firstConvertedVirtualFile)
                    manager.openFile(firstInputVirtualFile, false, false)
                }
                manager.openFile(firstConvertedVirtualFile, true, false)

                // Project model edits run in a write action. If no PBXProjectFile is found,
                // nothing is added or removed and no success notification appears.
                ApplicationManager.getApplication().runWriteAction {
                    val pbxProject: PBXProjectFile? = PBXTargetHelper.findPBXProjectFile(eventProject)
                    if (pbxProject == null) {
                        LOG.error("PBXProjectFile not found for $eventProject")
                        return@runWriteAction
                    }
                    val targets = PBXTargetHelper.getTargets(pbxProject, firstInputVirtualFile).toTypedArray()
                    // Every extracted file goes into the group and targets of the first input
                    // file, not those of its own source.
                    var group: PBXGroup? = PBXTargetHelper.findVirtualFilePBXGroup(pbxProject, firstInputVirtualFile)
                    for (filePath in unzippedFiles) {
                        val virtualFile: VirtualFile? = LocalFileSystem.getInstance().refreshAndFindFileByPath(filePath)

                        // Files the project already contains are skipped, so a repeat conversion
                        // adds no duplicates. Only newly added files are selected in the project
                        // view.
                        if (!pbxProject.containsFile(virtualFile)) {
                            pbxProject.manipulator.addFile(filePath, targets, group!!, true)

                            val psiFile = PsiManager.getInstance(eventProject).findFile(virtualFile!!)
                            if (psiFile != null) {
                                ProjectPaneSelectInTarget(eventProject).select(psiFile, true)
                            }
                        }
                    }
                    // Each source loses its project reference if it has one. When
                    // isDeleteSourceFiles is set, it is also deleted on disk through the VFS; an
                    // IOException there is only logged.
                    for (srcFilePath in srcFiles) {
                        val srcVirtualFile: VirtualFile? = LocalFileSystem.getInstance().refreshAndFindFileByPath(srcFilePath)

                        // Remove source file from project:
                        if (pbxProject.containsFile(srcVirtualFile)) {
                            val fileReference: PBXFileReference? = PBXTargetHelper.findVirtualFilePBXReference(pbxProject, srcVirtualFile)
                            if (fileReference != null) {
                                pbxProject.manipulator.removeReference(fileReference)
                                LOG.info("PBXFileReference removed successfully: $fileReference")
                            } else {
                                LOG.error("PBXFileReference for $srcVirtualFile is null!")
                            }
                        }

                        // Delete source files if flag set:
                        if (Configuration.STATE.isDeleteSourceFiles) {
                            try {
                                srcVirtualFile!!.delete(null)
                                LOG.info("$srcFilePath deleted successfully!")
                            } catch (e: IOException) {
                                LOG.error("$srcFilePath was not deleted!", e)
                            }

                        }
                    }
                    // Shown once the loops finish, even if some reference removals or deletions
                    // only logged errors.
                    Notify.notifyUserInformation("Selected file(s) converted successfully.")
                }
            } else {
                // Reached when the first extracted path cannot be found after a refresh. The
                // indicator is cancelled and the project is left untouched.
                Notify.notifyUserError("Converted file has been created but we were not able to open it for you.")
                progressIndicator.cancel()
            }
        })
    }
}
