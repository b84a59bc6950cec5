/*
 * Exports the chart spec found in the action's data context as a PNG file the user chooses. The
 * action reads the spec, asks for a save target, and then, under a modal progress dialog, turns
 * the spec into SVG, patches it, rasterizes it at the system scale and writes the PNG.
 * Cancellation is rethrown; any other failure is logged and shown as an error notification that
 * can reveal the target folder.
 */
package com.intellij.dataspell.charteditor.actions

import com.intellij.dataspell.charteditor.CHART_EDITOR_LETSPLOT_SPEC
import com.intellij.dataspell.charteditor.ChartEditorBundle
import com.intellij.dataspell.charteditor.ChartEditorNotificationIds
import com.intellij.icons.AllIcons
import com.intellij.ide.actions.RevealFileAction
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.SVGLoader
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.concurrent.CancellationException
import javax.imageio.ImageIO

class ExportPngAction : AnAction(
  ChartEditorBundle.message("action.export.png.text"), null, AllIcons.Actions.Download), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project or a spec in the data context the action does nothing.
    val project = e.project ?: return
    val spec = CHART_EDITOR_LETSPLOT_SPEC.getData(e.dataContext) ?: return

    val fileSaver = FileChooserFactory.getInstance().createSaveFileDialog(
      FileSaverDescriptor(ChartEditorBundle.message("dialog.title.save.chart.as.png"), "", "png"), project)
    // Offers the name chart.png with no initial directory; a null result means the dialog was
    // dismissed, so nothing is exported.
    val target = fileSaver.save(null as Path?, "chart.png") ?: return

    // System scale passed to SVGLoader, so at 2.0 the bitmap gets twice the SVG's pixel size.
    val scalingFactor = JBUIScale.sysScale()

    runWithModalProgressBlocking(project, ChartEditorBundle.message("dialog.title.exporting.png")) {
      try {
        val svgContent = toSvg(spec)
        val patchedSvg = inlineTextFillFromCss(svgContent)
        val image = SVGLoader.load(null, ByteArrayInputStream(patchedSvg.toByteArray()), scalingFactor)

        // Checked once more before writing, so a cancelled export does not write the file.
        Cancellation.checkCancelled()
        ImageIO.write(image, "png", target.file)
      }
      catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as an export failure by the catch below.
        throw e
      }
      catch (e: Throwable) {
        logger.warn("Failed to export PNG", e)
        NotificationGroupManager.getInstance()
          .getNotificationGroup(ChartEditorNotificationIds.GROUP_ID)
          .createNotification(ChartEditorBundle.message("notification.content.failed.to.export.png", e.message), NotificationType.ERROR)
          .setDisplayId(ChartEditorNotificationIds.EXPORT_PNG_FAILED)
          .addAction(NotificationAction.createSimpleExpiring(ChartEditorBundle.message("notification.content.open.folder")) {
            // Reveals the chosen folder even if the file was never written, and is skipped when
            // there is no parent.
            target.file.parentFile?.let { RevealFileAction.openFile(it.toPath()) }
          }).notify(project)
      }
    }
  }
}
