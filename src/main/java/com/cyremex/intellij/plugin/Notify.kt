/*
 * Three public calls differ only in severity. Each one builds a notification in the Cyremex group
 * with the fixed title Cyremex and posts it on the platform's notification bus.
 */
package com.cyremex.intellij.plugin

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.notification.Notifications

/**
 * Shows the user a balloon of the "Cyremex" notification group.
 */
object Notify {
    private const val GROUP_ID = "Cyremex"

    fun notifyUserError(message: String) = notifyUser(message, NotificationType.ERROR)

    fun notifyUserWarning(message: String) = notifyUser(message, NotificationType.WARNING)

    fun notifyUserInformation(message: String) = notifyUser(message, NotificationType.INFORMATION)

    private fun notifyUser(message: String, type: NotificationType) {
        Notifications.Bus.notify(Notification(GROUP_ID, "Cyremex", message, type))
    }
}
