// The host example: does AppCode's part for the Cyremex plug-in, and no more, on the platform stand-in in stubs/.
// Arguments: PROJECT_FOLDER SERVICE_URL; then one command a line on standard input:
//   settings | select FILE START END | paste FILE OFFSET TEXTFILE | files PATH...
package com.cyremex.example

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import org.w3c.dom.Element
import java.awt.BorderLayout
import java.awt.Frame
import java.awt.datatransfer.StringSelection
import java.io.File
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import javax.swing.SwingUtilities
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.system.exitProcess

/**
 * Builds the action and settings classes that the plug-in descriptor names by reflection and
 * drives them as the platform would, from commands read on standard input.
 */
object HostExample {
    /**
     * Parsed when the object is initialised, before main's body runs. If plugin.xml is not on the
     * classpath, getResourceAsStream gives null and parse throws, so no command can run.
     */
    private val descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(HostExample::class.java.getResourceAsStream("/META-INF/plugin.xml"))

    /** Creates the class that plugin.xml registers under [id] in a [tag] element. */
    private fun create(tag: String, id: String, classAttribute: String): Any {
        val elements = descriptor.getElementsByTagName(tag)
        // first throws NoSuchElementException when no element of that tag has the id. With
        // duplicate ids, the earliest one in the descriptor wins.
        val element = (0 until elements.length).map { elements.item(it) as Element }.first { it.getAttribute("id") == id }
        // The class needs a no-argument constructor that reflection may call. The attribute that
        // names it differs by tag: class for action, instance for applicationConfigurable.
        return Class.forName(element.getAttribute(classAttribute)).getDeclaredConstructor().newInstance()
    }

    fun action(id: String) = create("action", id, "class") as AnAction

    fun settingsPage() = create("applicationConfigurable", "com.cyremex.settings", "instance") as Configurable

    /** Updates the action on the UI thread and runs it when enabled; returns once all the work it started is done. */
    fun perform(action: AnAction, data: Map<DataKey<*>, Any>): Presentation {
        val event = AnActionEvent(data)
        // update and actionPerformed share one event, so whatever update sets on the presentation
        // is seen by actionPerformed and by the caller. invokeAndWait blocks this thread until
        // both return.
        SwingUtilities.invokeAndWait {
            action.update(event)
            if (event.presentation.isEnabled) action.actionPerformed(event)
        }
        // Waits for the work that the action queued through the application, so the output printed
        // afterwards reflects that work.
        ApplicationManager.getApplication().waitForIdle()
        return event.presentation
    }

    /**
     * Hosts the settings page in a modal dialog, calling the Configurable the way a settings
     * window does.
     */
    private fun showSettings() {
        val page = settingsPage()
        val dialog = JDialog(null as Frame?, page.getDisplayName(), true)
        val buttons = JPanel()
        // OK and Apply save only when isModified reports a change, and Cancel calls reset instead.
        // OK and Cancel also close the dialog, while Apply leaves it open.
        for ((label, close) in listOf("OK" to true, "Apply" to false, "Cancel" to true)) {
            buttons.add(JButton(label).apply {
                addActionListener {
                    if (label == "Cancel") page.reset() else if (page.isModified()) page.apply()
                    if (close) dialog.dispose()
                }
            })
        }
        dialog.add(page.createComponent()!!)
        dialog.add(buttons, BorderLayout.SOUTH)
        dialog.pack()
        // Blocks here until the modal dialog is hidden or disposed, and only then does the page
        // release its UI.
        dialog.isVisible = true
        page.disposeUIResources()
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // The project comes from the absolute form of the first argument. The second argument
        // becomes the service address, which Cyremex reads from the cyremex.api.url property.
        val project = Project(File(args[0]).absolutePath)
        System.setProperty("cyremex.api.url", args[1])
        // Reading stops at end of input, where readlnOrNull gives null and ends the sequence.
        for (line in generateSequence(::readlnOrNull)) {
            // An empty line splits into a single empty word, which falls through to the help text.
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "settings" -> showSettings()
                "select", "paste" -> {
                    // For paste, the clipboard is filled from TEXTFILE and the selection collapses
                    // to a caret at OFFSET. For select, the selection runs from START up to END,
                    // so "select A.java 10 25" covers offsets 10 to 24.
                    val paste = words[0] == "paste"
                    if (paste) CopyPasteManager.getInstance().setContents(StringSelection(File(words[3]).readText()))
                    val offset = words[2].toInt()
                    val editor = Editor(Document(File(words[1]).readText()))
                    editor.selectionModel.setSelection(offset, if (paste) offset else words[3].toInt())
                    perform(action(if (paste) "Cyremex.Paste" else "Cyremex.ConvertSelection"),
                            mapOf(CommonDataKeys.PROJECT to project, CommonDataKeys.EDITOR to editor))
                    // Prints the whole document after the action, including any replacement the
                    // action made.
                    println(editor.document.text)
                }
                "files" -> {
                    // Every path becomes a VirtualFile, and all of them go together under the
                    // virtual file array key.
                    val files = words.drop(1).map { VirtualFile(File(it)) }.toTypedArray()
                    val presentation = perform(action("Cyremex.ConvertFile"),
                            mapOf(CommonDataKeys.PROJECT to project, PlatformDataKeys.VIRTUAL_FILE_ARRAY to files))
                    // Reports what update left on the presentation, so a disabled menu entry shows
                    // here even though the action was not run.
                    println("Menu: ${presentation.text} (${if (presentation.isEnabled) "enabled" else "disabled"})")
                    println("Open in editors: ${FileEditorManager.getInstance(project).openFiles}")
                    // workspaceProjects[0] throws if the project metadata lists no workspace
                    // project.
                    println("Xcode project: ${XcodeMetaData.getInstance(project).workspaceProjects[0].fileReferences}")
                }
                else -> println("Commands: settings | select FILE START END | paste FILE OFFSET TEXTFILE | files PATH...")
            }
        }
        // Ends the process at end of input without waiting on any AWT or other threads that are
        // still alive.
        exitProcess(0)
    }
}
