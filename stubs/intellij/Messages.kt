// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.openapi.ui

import javax.swing.Icon
import javax.swing.JOptionPane
import javax.swing.UIManager

/** Real Swing dialogs; their message is printed too. */
object Messages {
    /** Set by a test beforehand, as the platform's test dialogs are: the dialogs then show nothing and answer this. */
    @Volatile
    var testAnswer: Int? = null

    const val YES = 0

    fun showErrorDialog(message: String, title: String) {
        answer(message) { JOptionPane.showMessageDialog(null, message, title, JOptionPane.ERROR_MESSAGE); 0 }
    }

    fun showDialog(message: String, title: String, options: Array<String>, defaultOptionIndex: Int, icon: Icon?): Int = answer(message) {
        JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE,
                icon, options, options[defaultOptionIndex])
    }

    /** Answers YES, or 1 for no. */
    fun showYesNoDialog(message: String, title: String, icon: Icon?): Int = answer(message) {
        if (JOptionPane.showConfirmDialog(null, message, title, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, icon) == JOptionPane.YES_OPTION) YES else 1
    }

    /**
     * Swing's look-and-feel icon here; the platform returns its own.
     */
    fun getWarningIcon(): Icon? = UIManager.getIcon("OptionPane.warningIcon")

    fun getQuestionIcon(): Icon? = UIManager.getIcon("OptionPane.questionIcon")

    private fun answer(message: String, show: () -> Int): Int {
        println("[dialog] $message")
        return testAnswer ?: show()
    }
}
