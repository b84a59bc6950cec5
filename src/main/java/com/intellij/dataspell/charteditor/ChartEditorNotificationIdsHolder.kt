/*
 * Reports the two chart export failure display ids, for SVG and PNG, to the platform through the
 * NotificationIdsHolder interface.
 */
package com.intellij.dataspell.charteditor

import com.intellij.notification.impl.NotificationIdsHolder

internal class ChartEditorNotificationIdsHolder : NotificationIdsHolder {
    override fun getNotificationIds(): List<String> =
        listOf(
            ChartEditorNotificationIds.EXPORT_SVG_FAILED,
            ChartEditorNotificationIds.EXPORT_PNG_FAILED,
        )
}
