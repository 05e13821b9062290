/*
 * Drives the Cyremex plug-in end to end against a local converter service started once for the
 * whole class, reaching the plug-in only through HostExample, which opens its settings page or
 * performs one of its actions by id with a map of data keys. The tests cover the settings page,
 * the selection and paste actions in an editor, the file conversion with its Xcode project and
 * open editors, the file action's menu state, and the notifications for failures. Each test first
 * calls settings(), because the key it stores decides what the later actions get back from the
 * service.
 */
package com.cyremex.intellij.plugin

import com.cyremex.example.HostExample
import com.cyremex.intellij.plugin.actions.ConvertFileAction
import com.cyremex.intellij.plugin.config.Configuration
import com.cyremex.stub.ConverterService
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.xcode.model.XcodeMetaData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.Component
import java.awt.Container
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.ServerSocket
import javax.swing.JCheckBox
import javax.swing.JTextField

class CyremexTest {
    companion object {
        /**
         * Port 0 lets the system pick a free port, only "good-key" is accepted, and the conversion
         * of files waits no time between files.
         */
        private val serviceUrl = "http://localhost:${ConverterService(0, setOf("good-key"), 0).port}/"

        @JvmStatic
        @BeforeAll
        fun startService() {
            // Both steps must happen before any test runs: the property points every request at
            // the local service, and with testAnswer set every dialog prints its message and
            // answers 0, which is Messages.YES and the first option of showDialog.
            System.setProperty("cyremex.api.url", serviceUrl)
            Messages.testAnswer = 0
        }
    }

    /**
     * JUnit gives each test its own empty folder, so projects and sources from one test never
     * reach another.
     */
    @TempDir
    lateinit var folder: File

    /**
     * Walks depth first, the component itself before its children; a component that is not a
     * Container yields only itself.
     */
    private fun components(component: Component): Sequence<Component> =
            sequenceOf(component) + ((component as? Container)?.components?.asSequence()?.flatMap(::components) ?: emptySequence())

    /** Enters the key and the delete option on the settings page and applies them, as its OK button does. */
    private fun settings(apiKey: String, deleteSources: Boolean = false) {
        val page = HostExample.settingsPage()
        val panel = page.createComponent()!!
        // Takes the first text field and the first checkbox of the page, so this depends on the
        // key field and the delete option being the first of their kind.
        components(panel).filterIsInstance<JTextField>().first().text = apiKey
        components(panel).filterIsInstance<JCheckBox>().first().isSelected = deleteSources
        page.apply()
        // Blocks until all the pooled and UI work counted by the application has finished, so
        // whatever apply started has stored its result before the test reads Configuration.STATE.
        ApplicationManager.getApplication().waitForIdle()
    }

    private fun runInEditor(actionId: String, text: String, start: Int, end: Int): String {
        val editor = Editor(Document(text))
        // A start equal to the end means no selection, only a caret at that offset.
        editor.selectionModel.setSelection(start, end)
        val project = Project(folder.path)
        HostExample.perform(HostExample.action(actionId), mapOf(CommonDataKeys.PROJECT to project, CommonDataKeys.EDITOR to editor))
        return editor.document.text
    }

    private fun convertFiles(project: Project, vararg files: File) = HostExample.perform(HostExample.action("Cyremex.ConvertFile"),
            mapOf(CommonDataKeys.PROJECT to project, PlatformDataKeys.VIRTUAL_FILE_ARRAY to files.map(::VirtualFile).toTypedArray()))

    private fun source(project: Project, name: String, text: String) =
            File(project.basePath, "Sources/$name").apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Reads only the first workspace project; with none, the index throws.
     */
    private fun xcodeFiles(project: Project) =
            XcodeMetaData.getInstance(project).workspaceProjects[0].fileReferences.map { File(it.path).name }

    private fun assertNotified(type: NotificationType, message: String) {
        // Only the latest notification is checked; the bus keeps every notification from all
        // tests, so earlier ones must not be asserted here.
        val notification = Notifications.Bus.shown.last()
        assertEquals(type to message, notification.type to notification.content)
    }

    @Test
    fun `the settings page keeps a key that the service accepts, not one it refuses`() {
        settings("good-key")
        assertEquals("good-key", Configuration.STATE.apiKey)
        // A refused key must leave the previously accepted one in place rather than clear it.
        settings("refused-key")
        assertEquals("good-key", Configuration.STATE.apiKey)
    }

    @Test
    fun `convert selection replaces the selected Objective-C with Swift`() {
        settings("good-key")
        val text = "int main() {\n    NSString *s = [greeter greet:@\"Hi\"];\n}\n"
        // The selection runs from the start of the statement to just before "\n}", so the
        // indentation before it and the closing brace stay as they were.
        val swift = runInEditor("Cyremex.ConvertSelection", text, text.indexOf("NSString"), text.indexOf("\n}"))
        assertEquals("int main() {\n    let s = greeter.greet(\"Hi\")\n}\n", swift)
    }

    @Test
    fun `paste as Swift inserts the converted clipboard text at the caret`() {
        settings("good-key")
        CopyPasteManager.getInstance().setContents(StringSelection("[[Player alloc] play:YES];"))
        // Offset 2 is the caret between the two newlines; the converted text goes there, with no
        // header line added.
        assertEquals("{\nPlayer.alloc().play(true)\n}", runInEditor("Cyremex.Paste", "{\n\n}", 2, 2))
    }

    @Test
    fun `convert files leaves the Swift beside the sources, swaps it into the Xcode project, deletes sources when set`() {
        // Runs the whole scenario twice, and each run gets its own project folder, "Appfalse" or
        // "Apptrue", so files from the first run cannot be mistaken for the second's.
        for (deleteSources in listOf(false, true)) {
            settings("good-key", deleteSources)
            val project = Project(File(folder, "App$deleteSources").path)
            val header = source(project, "Greeter.h", "@interface Greeter : NSObject\n@end\n")
            val implementation = source(project, "Greeter.m", "@implementation Greeter\n@end\n")
            convertFiles(project, header, implementation)
            val swift = File(header.parentFile, "Greeter.swift")
            assertEquals("class Greeter: NSObject {\n}\n\nextension Greeter {\n}\n", swift.readText())
            assertEquals(listOf("Greeter.swift"), xcodeFiles(project))
            assertEquals(listOf(swift.path), FileEditorManager.getInstance(project).openFiles.map { it.path })
            // Both sources survive exactly when deletion is off.
            assertEquals(!deleteSources, header.exists() && implementation.exists())
            assertNotified(NotificationType.INFORMATION, "Selected file(s) converted successfully.")
        }
    }

    @Test
    fun `the file action is enabled for one base name with allowed, unique extensions and no folder`() {
        // mkdirs makes "A.mm" a folder here, not a file, to check that a folder disables the
        // action.
        File(folder, "folder/A.mm").mkdirs()
        fun menu(vararg paths: String): String {
            val event = AnActionEvent(mapOf(PlatformDataKeys.VIRTUAL_FILE_ARRAY to paths.map { VirtualFile(File(folder, it)) }.toTypedArray()))
            ConvertFileAction().update(event)
            return "${event.presentation.text}: ${event.presentation.isEnabled}"
        }
        assertEquals("Convert A to Swift: true", menu("A.h"))
        // The assertion expects the underscore of the base name to be doubled in the menu text.
        assertEquals("Convert My__File to Swift: true", menu("My_File.mm"))
        assertEquals("Convert notes to Swift: false", menu("notes.txt"))
        assertEquals("Convert A to Swift: true", menu("A.h", "A.m"))
        assertEquals("Convert A to Swift: false", menu("A.h", "B.m"))
        // The same base name and extension in two folders counts as a duplicate and disables the
        // action.
        assertEquals("Convert A to Swift: false", menu("A.m", "other/A.m"))
        assertEquals("Convert A to Swift: false", menu("A.h", "folder/A.mm"))
        // With no files the presentation text stays null.
        assertEquals("null: false", menu())
    }

    @Test
    fun `a lone header is converted together with its source`() {
        settings("good-key")
        val project = Project(folder.path)
        val header = source(project, "Thing.h", "@interface Thing : NSObject\n@end")
        source(project, "Thing.mm", "@implementation Thing\n@end")
        convertFiles(project, header)
        // These sources end without a newline, so the parts are joined by a single newline and no
        // blank line separates them, unlike the test above.
        assertEquals("class Thing: NSObject {\n}\nextension Thing {\n}", File(header.parentFile, "Thing.swift").readText())
        assertEquals(listOf("Thing.swift"), xcodeFiles(project))
    }

    @Test
    fun `refused, empty and unreachable answers notify and leave the editor as it was`() {
        fun assertNoEdit(code: String, type: NotificationType, message: String) {
            assertEquals(code, runInEditor("Cyremex.ConvertSelection", code, 0, code.length))
            assertNotified(type, message)
        }
        settings("")
        // The code is more than 512 bytes, the size the local service converts without a key, so
        // the empty key is refused.
        assertNoEdit("NSLog(@\"${"x".repeat(512)}\");", NotificationType.ERROR,
                "Failed to convert the code. Please verify that you have entered a valid API key in Preferences -> Tools -> Cyremex.")
        // A lone ";" converts to blank text, which the service reports as no output.
        assertNoEdit(";", NotificationType.WARNING, "The conversion returned no output.")
        // Binding port 0 and closing the socket at once leaves a port that nothing listens on, so
        // the request cannot connect.
        System.setProperty("cyremex.api.url", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        try {
            assertNoEdit("NSLog(@\"x\");", NotificationType.ERROR,
                    "Cyremex API request has failed. Please verify that the input code is valid and check the API key in Preferences -> Tools -> Cyremex.")
        } finally {
            // Restored in finally so that later tests reach the service even if this assertion
            // fails.
            System.setProperty("cyremex.api.url", serviceUrl)
        }
    }
}
