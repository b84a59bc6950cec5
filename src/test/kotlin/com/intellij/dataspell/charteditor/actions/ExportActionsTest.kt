/*
 * Tests the chart editor's PNG and SVG export actions and the helper that copies CSS text fills
 * into attributes. export() swaps in a file chooser factory whose save dialog answers a fixed
 * file, builds a data context that answers only the drawn chart spec and a project, and runs the
 * action directly. Each export test first writes into the temp dir and checks that the output
 * parses. It then targets a folder that does not exist and expects exactly one error notification
 * with the plugin's group and its own display id. The factory is reset after each test.
 */
package com.intellij.dataspell.charteditor.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_LETSPLOT_SPEC
import com.intellij.dataspell.charteditor.ChartEditorNotificationIds
import com.intellij.dataspell.charteditor.SAMPLE_BAR_CHART
import com.intellij.dataspell.charteditor.drawnSpec
import com.intellij.dataspell.charteditor.vegaLiteToChartData
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.io.File
import java.nio.file.Path
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class ExportActionsTest {
  @TempDir
  lateinit var dir: Path

  private val project = object : Project {}
  private val spec = drawnSpec(vegaLiteToChartData(SAMPLE_BAR_CHART))

  @AfterEach
  fun restoreDialog() {
    // FileChooserFactory.factory is a shared companion field, so without this reset a later test
    // would still get the previous test's canned dialog instead of a real chooser.
    FileChooserFactory.factory = FileChooserFactory()
  }

  /** Runs [action] in the chart editor's context, the save dialog answering [target]. */
  private fun export(action: AnAction, target: File) {
    FileChooserFactory.factory = object : FileChooserFactory() {
      // The dialog ignores the base dir and suggested name it is given and returns target, so no
      // Swing window opens.
      override fun createSaveFileDialog(descriptor: FileSaverDescriptor, project: Project?) = FileSaverDialog { _, _ -> VirtualFileWrapper(target) }
    }
    // Keys are matched by name; any other key gives null, so an action that asks for more data
    // sees nothing.
    val context = DataContext { id ->
      when (id) {
        CHART_EDITOR_LETSPLOT_SPEC.name -> spec
        CommonDataKeys.PROJECT.name -> project
        else -> null
      }
    }
    // Passing a null presentation makes createEvent fall back to the action's template
    // presentation.
    action.actionPerformed(AnActionEvent.createEvent(action, context, null, "ChartEditor", ActionUiKind.NONE, null))
  }

  private fun assertOneErrorNotification(displayId: String, export: () -> Unit) {
    val notified = NotificationGroupManager.getInstance().notified
    // The notified list is shared and only grows over the run, so only entries added after this
    // size belong to this export.
    val before = notified.size
    export()
    // single() fails the test when the export notifies nothing or more than once.
    val notification = notified.drop(before).single()
    assertEquals(NotificationType.ERROR, notification.type)
    assertEquals(ChartEditorNotificationIds.GROUP_ID, notification.groupId)
    assertEquals(displayId, notification.displayId)
  }

  @Test
  fun `the chart is exported as a PNG, or the failure is notified`() {
    val target = dir.resolve("chart.png").toFile()
    export(ExportPngAction(), target)
    val image = ImageIO.read(target)
    // ImageIO.read gives null for bytes it cannot decode, so an unreadable file fails here as an
    // exception.
    assertTrue(image.width > 100 && image.height > 100)

    // No folder named missing is created under dir, so this write is expected to fail and be
    // reported, not thrown.
    assertOneErrorNotification(ChartEditorNotificationIds.EXPORT_PNG_FAILED) { export(ExportPngAction(), dir.resolve("missing/chart.png").toFile()) }
  }

  @Test
  fun `the chart is exported as an SVG, or the failure is notified`() {
    val target = dir.resolve("chart.svg").toFile()
    export(ExportChartToSvgAction(), target)
    val svg = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(target).documentElement
    assertEquals("svg", svg.tagName)

    assertOneErrorNotification(ChartEditorNotificationIds.EXPORT_SVG_FAILED) { export(ExportChartToSvgAction(), dir.resolve("missing/chart.svg").toFile()) }
  }

  @Test
  fun `text fills are inlined from the CSS classes`() {
    val svg = """<svg xmlns="http://www.w3.org/2000/svg"><style>text.a, .b { fill: #112233; } .c { stroke: red; }</style>
      <text class="a">1</text><g class="b"><text>2</text></g><text class="a" fill="#000000">3</text>
      <text class="a" style="fill: blue">4</text><text class="c">5</text></svg>"""
    val texts = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(inlineTextFillFromCss(svg).byteInputStream())
      .getElementsByTagName("text").let { list -> (0 until list.length).map { list.item(it) as org.w3c.dom.Element } }
    // Text 1 matches text.a, and text 2 gets the fill through its g parent's .b class. Text 3
    // keeps its own fill. Text 4's inline style fill leaves the attribute absent, which DOM reads
    // as "". Text 5's .c rule sets only stroke.
    assertEquals(listOf("#112233", "#112233", "#000000", "", ""), texts.map { it.getAttribute("fill") })

    val noStyle = """<svg xmlns="http://www.w3.org/2000/svg"><text class="a">1</text></svg>"""
    // Input with no style element comes back unchanged, and so does the malformed "<svg><text>"
    // below.
    assertEquals(noStyle, inlineTextFillFromCss(noStyle))
    assertEquals("<svg><text>", inlineTextFillFromCss("<svg><text>"))
  }
}
