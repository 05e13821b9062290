// Stand-in for the IntelliJ Platform, which no registry serves: only what the Cyremex plug-in calls, doing the real work plainly.
package com.intellij.notification

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The platform's enum also has IDE_UPDATE.
 */
enum class NotificationType { INFORMATION, WARNING, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType)

interface Notifications {
    /** Prints each balloon, and keeps them for whoever reads them. */
    object Bus {
        val shown = CopyOnWriteArrayList<Notification>()

        fun notify(notification: Notification) {
            shown.add(notification)
            println("[${notification.title} ${notification.type}] ${notification.content}")
        }
    }
}
