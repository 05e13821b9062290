/*
 * An IntelliJ action that sends the selected Objective-C header and source files to be converted
 * to Swift. The update method enables the menu item only for one allowed file, or for several
 * files that share one base name and have distinct allowed extensions. actionPerformed checks the
 * project and the API key, then widens the selection into header/source pairs. It then chains
 * three background tasks: upload for a conversion id, wait for a result URL, then download,
 * extract and reveal. Each task starts the next one from inside its own run method, and any
 * failure cancels that task's indicator and ends the chain.
 */
package com.cyremex.intellij.plugin.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.cyremex.intellij.plugin.Notify
import com.cyremex.intellij.plugin.actions.util.ActionHelper
import com.cyremex.intellij.plugin.actions.util.ConvertFileHelper
import com.cyremex.intellij.plugin.actions.util.ConvertStatus
import com.cyremex.intellij.plugin.actions.util.ObjectiveCFilePair
import com.cyremex.intellij.plugin.config.Configuration
import org.apache.commons.io.FilenameUtils

class ConvertFileAction : AnAction() {

    override fun update(event: AnActionEvent) {
        // The platform calls this repeatedly to refresh the menu item, so it only inspects the
        // selection and sets text and enabled state without touching the disk.
        val eventVirtualFiles = event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)
        LOG.info("update (eventVirtualFiles.length: ${eventVirtualFiles?.size ?: "null"} )")
        if (eventVirtualFiles != null && eventVirtualFiles.isNotEmpty()) {
            val firstFile = eventVirtualFiles[0]
            // Replace _ with __ as otherwise it will not be properly displayed in the menu item.
            val name = firstFile.nameWithoutExtension.replace("_", "__")
            // For example, "Foo_Bar.h" becomes the label "Convert Foo__Bar to Swift", which the
            // menu shows as "Foo_Bar". Only the first file's name is used, even when several are
            // selected.
            event.presentation.setText("Convert %s to Swift".format(name))
            if (eventVirtualFiles.size == 1) {
                event.presentation.isEnabled = ActionHelper.isAllowedExtension(firstFile.extension)
                return
            }
            // We have multiple files, let's check.
            // 1) every file must have an allowed extension;
            // 2) first file name (without extension) must be equal to all other (name stripped from extension) file names.

            val uniqueExtensions = HashSet<String?>()
            val firstName = firstFile.nameWithoutExtension
            // The loop also visits the first file, and it stops at the first rule that fails. For
            // example, Foo.h with Foo.m passes, Foo.h with Bar.m fails on the name check, and
            // Foo.h with Foo.h fails on the extension check.
            for (file in eventVirtualFiles) {
                if (file.isDirectory) {
                    event.presentation.isEnabled = false
                    return
                }

                if (!ActionHelper.isAllowedExtension(file.extension)) {
                    event.presentation.isEnabled = false
                    return
                }

                if (firstName != file.nameWithoutExtension) {
                    event.presentation.isEnabled = false
                    return
                }
                // HashSet.add returns false when the extension is already present, so two files
                // with the same extension disable the action.
                if (!uniqueExtensions.add(file.extension)) {
                    // Extensions must be unique.
                    event.presentation.isEnabled = false
                    return
                }
            }
            event.presentation.isEnabled = true
            return
        }
        // A null or empty selection leaves the action disabled.
        event.presentation.isEnabled = false
    }

    override fun actionPerformed(event: AnActionEvent) {
        val project = event.project
        if (project == null) {
            Notify.notifyUserError("Input file(s) not found. Invalid project.")
            return
        }

        // The API key is checked before the selection is read, so an empty key stops the action
        // even when valid files are selected.
        val apiKey = Configuration.STATE.apiKey
        if (apiKey.isEmpty()) {
            Notify.notifyUserError("Please enter your API key (it's free!) under AppCode -> Preferences -> Tools -> Cyremex.")
            return
        }

        val eventVirtualFiles = event.getData(PlatformDataKeys.VIRTUAL_FILE_ARRAY)
        LOG.info("actionPerformed (eventVirtualFiles.length: ${eventVirtualFiles?.size ?: "null"} )")
        if (eventVirtualFiles == null || eventVirtualFiles.isEmpty()) {
            Notify.notifyUserError("Input file(s) not found.")
            return
        }

        // The order comes from iterating a HashMap, so the first path is not necessarily the file
        // the user clicked first. Within a pair, the header path comes before the source path.
        val filepaths = prepareListOfFiles(eventVirtualFiles).toTypedArray()
        val firstInputFile =
                if (filepaths.isNotEmpty())
                    // The path is looked up again after a refresh, giving null if nothing is on
                    // disk there. An empty list from prepareListOfFiles also ends up in the "First
                    // input file not found" branch.
                    LocalFileSystem.getInstance().refreshAndFindFileByPath(filepaths[0])
                else
                    null
        if (firstInputFile == null || !firstInputFile.exists()) {
            Notify.notifyUserError("First input file not found.")
            LOG.error("firstInputFile does not exist?!")
            return
        }

        this.startWithStep1(project, filepaths, firstInputFile)
    }

    /**
     * Groups files by base name into header/source pairs, fills in any missing half of a pair, and
     * returns the paths that still exist.
     */
    private fun prepareListOfFiles(virtualFiles: Array<VirtualFile>?): List<String> {
        LOG.info("prepareListOfFiles (virtualFiles.length: ${virtualFiles?.size ?: "null"} )")
        if (virtualFiles == null) {
            return emptyList()
        }

        // Mapping: filename => Objective C file pair.
        val pairsMap = HashMap<String, ObjectiveCFilePair>()

        for (file in virtualFiles) {
            val filename = file.nameWithoutExtension
            val currentFileExtension = file.extension

            // Files are keyed only by base name, so Foo.h from two folders share one entry and the
            // later file replaces the earlier one.
            if (!pairsMap.containsKey(filename)) {
                pairsMap[filename] = ObjectiveCFilePair()
            }
            val pair = pairsMap[filename]
            if (pair != null) {
                // A file that is neither a header nor a source still creates an empty pair, which
                // adds no path to the result.
                if (ActionHelper.isHeaderExtension(currentFileExtension)) {
                    pair.header = file
                } else if (ActionHelper.isSourceExtension(currentFileExtension)) {
                    pair.source = file
                }
            }
        }

        LOG.info("prepareListOfFiles () -> found ${pairsMap.size} pairs")

        // Now we want to verify that each file has its pair (if selected)
        // and if the pair is missing we want to add such file.
        var countMissingPairsFound = 0
        for ((_, pair) in pairsMap) {
            val header = pair.header
            val source = pair.source

            // For example, selecting only Foo.h asks ActionHelper for Foo's source file. The
            // counter goes up only when one is found, and it is used only for logging.
            if (header != null && source == null) {
                pair.source = ActionHelper.findRelatedSourceFile(header)
                countMissingPairsFound += if (pair.source == null) 0 else 1
            } else if (source != null && header == null) {
                pair.header = ActionHelper.findRelatedHeaderFile(source)
                countMissingPairsFound += if (pair.header == null) 0 else 1
            }
        }

        LOG.info("prepareListOfFiles () -> found missing $countMissingPairsFound files in pairs")

        // Build the list explicitly and check that each file still exists on disk,
        // as a VirtualFile instance could become invalid on file removal or file system state change.
        val files = ArrayList<String>()
        // Existence is checked on each VirtualFile again, because a file found or selected earlier
        // may be gone by now.
        for ((_, pair) in pairsMap) {
            val header = pair.header
            val source = pair.source
            if (header != null && header.exists()) {
                files.add(header.path)
            }
            if (source != null && source.exists()) {
                files.add(source.path)
            }
        }
        LOG.info("prepareListOfFiles () -> total returned ${files.size}")
        return files
    }

    /**
     * Step 1 runs in a background task. A null conversion id means the upload failed, so the chain
     * stops here.
     */
    private fun startWithStep1(project: Project, files: Array<String>, firstInputVirtualFile: VirtualFile) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "File conversion started...") {
            override fun run(progressIndicator: ProgressIndicator) {
                val conversionId = ConvertFileHelper.step1_archiveSend(files, progressIndicator)
                if (conversionId == null) {
                    progressIndicator.cancel()
                    LOG.info("Conversion failure.")
                    return
                }

                // Step 2 is queued as a new background task from inside this one, so each step
                // gets its own progress indicator.
                proceedWithStep2(project, files, firstInputVirtualFile, conversionId)
            }
        })
    }

    private fun proceedWithStep2(project: Project, files: Array<String>, firstInputVirtualFile: VirtualFile, conversionId: String) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "File conversion started...") {
            override fun run(progressIndicator: ProgressIndicator) {
                // The returned status decides which branch runs. Its currentlyConvertedFile and
                // fileUrl fields are read in those branches.
                val status = ConvertFileHelper.step2_waitSuccess(conversionId, progressIndicator)

                when (status) {
                    ConvertStatus.Invalid -> {
                        Notify.notifyUserError("Files could not be converted.")
                        progressIndicator.cancel()
                        LOG.info("Conversion failure.")
                    }
                    ConvertStatus.OutOfTries -> {
                        // The dialog must run on the UI thread, so it is posted with invokeLater
                        // and this task's run returns right away. Choosing Yes starts a new step 2
                        // task with the same conversion id, so the wait can repeat for as long as
                        // the user keeps agreeing.
                        ApplicationManager.getApplication().invokeLater({
                            val fileName = status.currentlyConvertedFile
                            var question = "The conversion is taking longer than expected. Would you like to continue waiting?"
                            if (fileName != null && fileName.isNotEmpty()) {
                                question = "The conversion of %s is taking longer than expected. Would you like to continue waiting?".format(fileName)
                            }
                            // The dialog is shown with an empty title and the question icon.
                            val result = Messages.showYesNoDialog(question, "", Messages.getQuestionIcon())

                            if (result == Messages.YES) {
                                LOG.info("Conversion wait longer.")
                                proceedWithStep2(project, files, firstInputVirtualFile, conversionId)
                            } else {
                                // The notification is posted from a pooled thread, not from the UI
                                // thread that runs this callback.
                                ApplicationManager.getApplication().executeOnPooledThread {
                                    Notify.notifyUserError("Files could not be converted. The number of retry attempts has been exceeded.")
                                }
                                progressIndicator.cancel()
                                LOG.info("Conversion failure.")
                            }
                        })
                    }
                    else -> {
                        // Every status other than Invalid and OutOfTries is treated as success
                        // here, but it still needs a download URL to go on.
                        val  fileUrl = status.fileUrl
                        if (fileUrl == null) {
                            Notify.notifyUserError("Files could not be converted.")
                            progressIndicator.cancel()
                            LOG.info("FileUrl is null while server response was successful.")
                            return
                        }
                        proceedWithStep3and4(project, files, firstInputVirtualFile, fileUrl)
                    }
                }
            }
        })
    }

    private fun proceedWithStep3and4(project: Project, files: Array<String>, firstInputVirtualFile: VirtualFile, convertedFileUrl: String) {
        ProgressManager.getInstance().run(object : Task.Backgroundable(project, "File conversion started...") {
            override fun run(progressIndicator: ProgressIndicator) {

                // First, we need to unzip new files onto disk (use folder path from the file selected). Note, we do not
                // need first file conversion id as we download the whole zip file.
                val fullPath = FilenameUtils.getFullPath(files[0])
                // A null result means the download or the extraction failed, and step 4 is
                // skipped.
                val unzippedFiles = ConvertFileHelper.step3_downloadExtract(convertedFileUrl, fullPath, progressIndicator)
                if (unzippedFiles == null) {
                    progressIndicator.cancel()
                    LOG.info("Conversion failure.")
                    return
                }

                // All files unzipped, let's add them to IDE project instance.
                ConvertFileHelper.step4_reveal(project, firstInputVirtualFile, files, unzippedFiles, progressIndicator)
                LOG.info("Conversion success!!!")
            }
        })
    }

    companion object {
        /**
         * One logger category is shared by every method and by the background tasks.
         */
        internal val LOG = Logger.getInstance("Cyremex::ConvertFileAction")
    }
}
