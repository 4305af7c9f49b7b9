/*
 * Looks up the "Remote Development" notification group lazily, on first use rather than at class
 * load.
 */
package com.jetbrains.cidr.system

import com.intellij.notification.NotificationGroup
import com.intellij.notification.NotificationGroupManager

object RemoteUtil {
  @JvmField
  val NOTIFICATION_GROUP: Lazy<NotificationGroup> = lazy { NotificationGroupManager.getInstance().getNotificationGroup("Remote Development") }
}
