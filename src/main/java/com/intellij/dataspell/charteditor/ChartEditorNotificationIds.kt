/*
 * Holds the chart editor notification group id and the failed-export display ids built by
 * prefixing it, e.g. dataspell.chart.editor.export.svg.failed.
 */
package com.intellij.dataspell.charteditor

@Suppress("PropertyName")
object ChartEditorNotificationIds {
    const val GROUP_ID = "dataspell.chart.editor"
    const val EXPORT_SVG_FAILED = "$GROUP_ID.export.svg.failed"
    const val EXPORT_PNG_FAILED = "$GROUP_ID.export.png.failed"
}
