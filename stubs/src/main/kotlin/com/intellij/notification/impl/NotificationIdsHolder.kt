// Stand-in for the IDE platform's NotificationIdsHolder (the host is not served here).
package com.intellij.notification.impl

interface NotificationIdsHolder {
    fun getNotificationIds(): List<String>
}
