/*
 * Builds the IDE settings page for the converter plug-in: an API key field with a Validate button
 * and status icon, a delete-sources checkbox, and two radio buttons for the target Swift version,
 * all on one GridBagLayout panel. Edits to any control set the shared `modified` flag through
 * listeners, and the platform reads that flag through `isModified`. `apply` copies the controls
 * into the companion `STATE` and reconfigures the core, while `reset` copies `STATE` back into the
 * controls. Key checks run on a pooled thread and report through the loading label and an error
 * dialog. `createComponent` must run before `reset` or `apply`, because both touch lateinit
 * controls that it creates.
 */
package com.cyremex.intellij.plugin.config

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ConfigurationException
import com.intellij.openapi.ui.Messages
import com.intellij.ui.HyperlinkAdapter
import com.intellij.ui.HyperlinkLabel
import com.intellij.ui.components.htmlComponent
import com.cyremex.intellij.core.Cyremex
import com.cyremex.intellij.core.api.converter.ConvertCodeResponse
import com.cyremex.intellij.core.data.Version
import java.awt.BorderLayout
import java.awt.Desktop
import java.awt.FlowLayout
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.ActionListener
import java.io.IOException
import java.net.URI
import javax.swing.ButtonGroup
import javax.swing.Icon
import javax.swing.ImageIcon
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.JTextArea
import javax.swing.JTextField
import javax.swing.SwingUtilities
import javax.swing.event.ChangeEvent
import javax.swing.event.ChangeListener
import javax.swing.event.DocumentEvent
import javax.swing.event.DocumentListener
import javax.swing.event.HyperlinkEvent
import javax.swing.event.HyperlinkListener

/**
 * The configuration of the plug-in.
 */
class Configuration : Configurable {
    /**
     * The field (input box) for entering API key.
     */
    private var apiKey: JTextField? = null

    /**
     * The button to check the API key.
     */
    private var buttonValidate: JButton? = null

    /**
     * The label to display validation results.
     */
    private var loadingLabel: JLabel? = null

    /**
     * The text area with the API key validation error message.
     */
    private var validationMessage: JTextArea? = null

    /**
     * The radio button to select the latest Swift version.
     */
    private lateinit var radioButtonSwiftVersion: JRadioButton

    /**
     * The radio button to select the legacy Swift version.
     */
    private lateinit var radioButtonSwiftLegacyVersion: JRadioButton

    /**
     * The modified listener.
     */
    private val listener = ConfigurationModifiedListener(this)

    /**
     * Indicate if a setting value is modified.
     */
    private var modified = false

    /**
     * Mirrors `STATE.isDeleteSourceFiles`. It is lateinit, so any access before `createComponent`
     * throws.
     */
    private lateinit var deleteSourcesCheckbox: JCheckBox

    /**
     * Opens activated hyperlinks in the browser.
     */
    private val hyperlinkListener: (HyperlinkEvent) -> Unit = { hle ->
        if (HyperlinkEvent.EventType.ACTIVATED == hle.eventType) {
            openUrl(hle.url.toString())
        }
    }

    override fun getDisplayName(): String {
        return "Cyremex"
    }

    override fun getHelpTopic(): String? {
        return null
    }

    /**
     * Creates every control and places it by grid row: 0 is the key, 1 the Validate button with
     * its status label, 2 the checkbox, 3 the version label, 4 the legacy radio, 5 the latest
     * radio, and 6 the help text. It then calls `reset` so the page shows the stored state and
     * starts unmodified.
     */
    override fun createComponent(): JComponent? {
        apiKey = JTextField()
        // The shared listener marks the page modified and re-evaluates the Validate button as the
        // key text changes. `disposeUIResources` removes it again.
        apiKey!!.getDocument().addDocumentListener(listener)

        val panel = JPanel(BorderLayout())
        val gridPanel = JPanel(GridBagLayout())
        // One constraints object is reused for every cell, so a value such as insets or weightx
        // carries over to later cells until it is set again.
        val c = GridBagConstraints()

        // API KEY
        val apiKeyLabel = HyperlinkLabel("Your API Key:")
        apiKeyLabel.addHyperlinkListener(object : HyperlinkAdapter() {
            override fun hyperlinkActivated(e: HyperlinkEvent) {
                openUrl("https://converter.example/profile/api-key/")
            }
        })
        c.fill = GridBagConstraints.HORIZONTAL
        c.gridx = 0
        c.gridy = 0
        gridPanel.add(apiKeyLabel, c)
        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(0, 10, 0, 0)
        c.weightx = 1.0
        c.gridx = 1
        c.gridy = 0
        gridPanel.add(apiKey!!, c)

        // BUTTON
        val bValidate = JButton()
        bValidate.setText("Validate")
        bValidate.addActionListener(object : ActionListener {
            override fun actionPerformed(event: ActionEvent) {
                doValidate()
            }
        })
        buttonValidate = bValidate
        // The field is still empty here, so Validate starts disabled until text is typed or
        // `reset` fills the field.
        updateValidateButton()

        loadingLabel = JLabel()
        val panelValidate = JPanel(FlowLayout(FlowLayout.LEFT))
        panelValidate.add(bValidate, BorderLayout.WEST)
        panelValidate.add(loadingLabel)
        c.fill = GridBagConstraints.HORIZONTAL
        c.weightx = 0.0
        c.insets = Insets(0, 2, 0, 0)
        c.gridx = 1
        c.gridy = 1
        gridPanel.add(panelValidate, c)

        // Delete sources checkbox
        deleteSourcesCheckbox = JCheckBox("Delete source files after the conversion")
        // A button's ChangeListener fires on any model change, such as rollover and press as well
        // as selection, and each one sets `modified`.
        deleteSourcesCheckbox.addChangeListener(object : ChangeListener {
            override fun stateChanged(e: ChangeEvent) {
                modified = true
            }
        })
        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(0, 5, 0, 0)
        c.gridx = 1
        c.gridy = 2
        gridPanel.add(deleteSourcesCheckbox, c)

        // Target Swift version
        val swiftVersionLabel = JLabel("Target Swift version:")
        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(10, 10, 0, 0)
        c.gridx = 1
        c.gridy = 3
        gridPanel.add(swiftVersionLabel, c)

        radioButtonSwiftVersion = JRadioButton("Swift 5.8 (latest, recommended)")
        radioButtonSwiftVersion.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                modified = true
            }
        })

        radioButtonSwiftLegacyVersion = JRadioButton("Swift 5.7.2 (previous)")
        radioButtonSwiftLegacyVersion.addActionListener(object : ActionListener {
            override fun actionPerformed(e: ActionEvent) {
                modified = true
            }
        })

        // The group makes the two radios mutually exclusive, but neither is selected until `reset`
        // picks one from `STATE`.
        val group = ButtonGroup()
        group.add(radioButtonSwiftLegacyVersion)
        group.add(radioButtonSwiftVersion)

        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(6, 10, 0, 0)
        c.gridx = 1
        c.gridy = 4
        gridPanel.add(radioButtonSwiftLegacyVersion, c)

        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(0, 10, 0, 0)
        c.gridx = 1
        c.gridy = 5
        gridPanel.add(radioButtonSwiftVersion, c)

        // HELP LABEL
        val background = gridPanel.background
        val foreground = gridPanel.foreground
        val defaultFont = JLabel().font
        // Links in this HTML open in the system browser through `openUrl`, on activation only.
        val helpPane = htmlComponent(
            "If something does not work, please visit our <a href='https://converter.example/appcode-plugin?ref=appcode-plugin'>AppCode plugin page</a>" +
                    " or <a href='https://support.converter.example/hc/en-us'>contact us!</a>",
            defaultFont, background, foreground, true, object : HyperlinkListener {
                override fun hyperlinkUpdate(hle: HyperlinkEvent) {
                    if (HyperlinkEvent.EventType.ACTIVATED == hle.eventType) {
                        openUrl(hle.url.toString())
                    }
                }
            }
        )
        c.fill = GridBagConstraints.HORIZONTAL
        c.insets = Insets(14, 0, 0, 0)
        c.gridx = 0
        // A gridwidth of 2 makes the help text span both the label column and the field column.
        c.gridwidth = 2
        c.gridy = 6
        gridPanel.add(helpPane, c)

        // VALIDATE ERROR
        validationMessage = JTextArea(
            "Failed to verify your API key.\n" +
                    "Make sure you've copied the API key from our website and check your Internet connection."
        )

        panel.add(gridPanel, BorderLayout.NORTH)
        // Fills the controls from `STATE`. It must come after every lateinit control above has
        // been assigned.
        reset()
        return panel
    }

    /**
     * Shows the loading icon, then works on a pooled thread. It sets up the core with the selected
     * radio version and the field's current text, then calls `verifyApiKey`. A response with
     * `isSuccess` shows the OK icon and stores the typed key in `STATE`. An IOException, a null
     * result or an unsuccessful response shows the failed icon and an error dialog on the event
     * thread.
     */
    private fun doValidate() {
        loadingLabel?.setIcon(iconLoading())
        loadingLabel?.setText("")
        var apiValidationFailed = false
        //Run on pooled thread
        ApplicationManager.getApplication().executeOnPooledThread(Runnable {
            var result: ConvertCodeResponse? = null
            // Legacy is chosen only when its radio is selected. Any other state, including neither
            // selected, gives LATEST.
            val selectedVersion: Version = if (radioButtonSwiftLegacyVersion.isSelected)
                Version.LEGACY
            else
                Version.LATEST
            Cyremex.setup(selectedVersion, apiKey!!.text)
            try {
                result = Cyremex.verifyApiKey()
            } catch (e: IOException) {
                e.printStackTrace()
                apiValidationFailed = true
            }
            if (result != null && result.isSuccess) {
                loadingLabel?.setIcon(iconOkay())
                STATE.apiKey = apiKey!!.text
            } else {
                apiValidationFailed = true
            }
            // The flag is set either by the IOException or by a missing or unsuccessful result,
            // and both paths end in the same dialog.
            if (apiValidationFailed) {
                SwingUtilities.invokeLater {
                    loadingLabel?.setIcon(iconFailed())
                    Messages.showErrorDialog(
                        "Failed to verify your API key.\n" +
                                "Make sure you've copied the API key from our website and check your Internet connection.",
                        "Cyremex"
                    )
                }
            }
        })
    }

    private fun updateValidateButton() {
        // Before `createComponent` both fields are null and nothing changes. After that, an empty
        // key disables the button and any text enables it.
        val isApiKeyEntered = apiKey?.text?.isNotEmpty() ?: false
        buttonValidate?.setEnabled(isApiKeyEntered)
    }

    private fun iconLoading(): Icon {
        return ImageIcon(javaClass.getResource("/icons/square-loader.gif"))
    }

    private fun iconOkay(): Icon {
        return ImageIcon(javaClass.getResource("/icons/yes.png"))
    }

    private fun iconFailed(): Icon {
        return ImageIcon(javaClass.getResource("/icons/no.png"))
    }

    /**
     * Does nothing where the desktop browse API is unavailable. An IOException from launching the
     * browser is swallowed, so the click has no visible effect.
     */
    private fun openUrl(url: String) {
        if (Desktop.isDesktopSupported()) {
            try {
                Desktop.getDesktop().browse(URI.create(url))
            } catch (e: IOException) {
            }
        }
    }

    override fun isModified(): Boolean {
        return modified
    }

    /**
     * Saves only when `modified` is set. An empty key first asks the user. Button index 1 opens
     * the key page and leaves the stored key as it was. Any other result clears it, including -1
     * from closing the dialog. Either way the key check is skipped. The checkbox and chosen
     * version then go into `STATE`, and the core is set up. When nothing was modified,
     * `doValidate` still runs.
     */
    @Throws(ConfigurationException::class)
    override fun apply() {
        var validate = true
        if (modified) {
            val apiKeyText = apiKey?.text
            if (apiKeyText == null || apiKeyText.isEmpty()) {
                val result = Messages.showDialog(
                    "Are you sure you want to proceed without an API key?\n" +
                            "Get an API key (free!) to convert code blocks larger than 512 bytes.",
                    "Cyremex",
                    arrayOf("Proceed without an API key", "Get my API key..."),
                    1,
                    Messages.getWarningIcon()
                )
                if (result == 1) {
                    openUrl("https://converter.example/profile/api-key/")
                } else {
                    STATE.apiKey = ""
                }
                validate = false
            }
            STATE.isDeleteSourceFiles = deleteSourcesCheckbox.isSelected
            // Starts from the stored version, so if neither radio is selected the stored value is
            // kept.
            var selectedVersion: Version = STATE.swiftVersion
            if (radioButtonSwiftVersion.isSelected) {
                selectedVersion = Version.LATEST
            }
            if (radioButtonSwiftLegacyVersion.isSelected) {
                selectedVersion = Version.LEGACY
            }
            STATE.swiftVersion = selectedVersion
            // Uses `STATE.apiKey`, which a typed but unverified key has not reached yet.
            // `doValidate` below sets up the core again with the field's text.
            Cyremex.setup(selectedVersion, STATE.apiKey)
        }
        if (validate) {
            doValidate()
        }
        // This is cleared even while a background key check is still running, so the page reads as
        // saved straight away.
        modified = false
    }

    override fun reset() {
        // Setting the text fires the document listener, which enables Validate when the stored key
        // is non-empty.
        apiKey?.text = STATE.apiKey
        deleteSourcesCheckbox.isSelected = STATE.isDeleteSourceFiles
        val version: Version = STATE.swiftVersion
        radioButtonSwiftVersion.isSelected = version == Version.LATEST
        radioButtonSwiftLegacyVersion.isSelected = version == Version.LEGACY
        // This must stay last, because the setters above fire the document and change listeners,
        // which set `modified` to true.
        modified = false
    }

    /**
     * Detaches the listener added in `createComponent`, and does nothing if the component was
     * never created.
     */
    override fun disposeUIResources() {
        apiKey?.getDocument()?.removeDocumentListener(listener)
    }

    /**
     * A single listener object serves the key field's document. Insert and remove re-evaluate the
     * Validate button because the text length may have changed. `changedUpdate` reports attribute
     * changes only, so it just marks the page modified.
     */
    private class ConfigurationModifiedListener(private val option: Configuration) : DocumentListener, ChangeListener {
        override fun insertUpdate(documentEvent: DocumentEvent) {
            option.updateValidateButton()
            option.modified = true
        }

        override fun removeUpdate(documentEvent: DocumentEvent) {
            option.updateValidateButton()
            option.modified = true
        }

        override fun changedUpdate(documentEvent: DocumentEvent) {
            option.modified = true
        }

        override fun stateChanged(e: ChangeEvent) {
            option.modified = true
        }
    }

    companion object {
        /**
         * A single holder shared by every instance of this page. `reset` reads it, and both
         * `apply` and a successful `doValidate` write to it.
         */
        var STATE: State = State()
    }
}
