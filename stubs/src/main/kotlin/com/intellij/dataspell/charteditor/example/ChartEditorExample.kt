// The host's part of the example (the IDE is not served here): opens the chart editor for a Vega-Lite file in a window.
package com.intellij.dataspell.charteditor.example

import com.intellij.dataspell.charteditor.DSChartEditor
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.io.File
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities

/** The window's content: it answers the project for the actions run inside it. */
private class ProjectFrameContent(private val project: Project) : JPanel(BorderLayout()), DataProvider {
    override fun getData(dataId: String): Any? = if (dataId == CommonDataKeys.PROJECT.name) project else null
}

fun main(args: Array<String>) {
    val file = File(args.singleOrNull() ?: error("Usage: ChartEditorExample <vega-lite.json>"))
    val chartData = vegaLiteToChartData(file.readText())
    SwingUtilities.invokeLater {
        val content = ProjectFrameContent(object : Project {})
        content.add(DSChartEditor(chartData))
        JFrame("Chart editor - ${file.name}").apply {
            defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            contentPane = content
            setSize(1100, 700)
            isVisible = true
        }
    }
}
