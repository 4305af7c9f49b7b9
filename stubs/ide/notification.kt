// Stand-in for the IntelliJ Platform's notifications: a notified Notification is published on the project's bus.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

enum class NotificationType { INFORMATION, ERROR }

class Notification(val groupId: String, val title: String, val content: String, val type: NotificationType) {
  val actions = mutableListOf<NotificationAction>()

  fun addAction(action: NotificationAction) = apply { actions += action }

  /**
   * The platform accepts a null project here, but this stub throws on null and only publishes on
   * the project's bus.
   */
  fun notify(project: Project?) = project!!.messageBus.syncPublisher(Notifications.TOPIC).notify(this)
}

class NotificationAction(val text: String, private val action: Runnable) {
  fun actionPerformed() = action.run()

  companion object {
    @JvmStatic fun createSimpleExpiring(text: String, action: Runnable) = NotificationAction(text, action)
  }
}

class NotificationGroup(val displayId: String) {
  fun createNotification(title: String, content: String, type: NotificationType) = Notification(displayId, title, content, type)
}

class NotificationGroupManager {
  fun getNotificationGroup(groupId: String) = ApplicationManager.getApplication().notificationGroups.getValue(groupId)

  companion object {
    @JvmStatic fun getInstance(): NotificationGroupManager = ApplicationManager.getApplication().getService(NotificationGroupManager::class.java)
  }
}

fun interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField val TOPIC = Topic(Notifications::class.java)
  }
}
