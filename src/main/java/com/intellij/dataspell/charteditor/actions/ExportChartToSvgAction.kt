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
import com.intellij.openapi.diagnostic.fileLogger
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.progress.Cancellation
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper
import com.intellij.platform.ide.progress.runWithModalProgressBlocking
import java.io.StringWriter
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.CancellationException
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import javax.xml.parsers.DocumentBuilderFactory
import org.jetbrains.letsPlot.commons.encoding.Png
import org.jetbrains.letsPlot.commons.encoding.RGBEncoder
import org.jetbrains.letsPlot.commons.values.Bitmap
import org.jetbrains.letsPlot.core.util.PlotSvgExportCommon
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * The logger is named after this file, not after a class.
 */
internal val logger = fileLogger()

/**
 * Produces a self-contained SVG string for the given spec.
 */
internal fun toSvg(spec: Map<String, Any?>): String {
    // Embedded bitmaps become PNG data URLs, so the SVG needs no side files.
    val rgbEncoder =
        object : RGBEncoder {
            override fun toDataUrl(bitmap: Bitmap): String = Png.encodeDataImage(bitmap)
        }
    return PlotSvgExportCommon.buildSvgImageFromRawSpecs(spec, null, rgbEncoder, false)
}

/**
 * Inline fill attributes on 'text' nodes based on CSS classes.
 *
 * - Parses <style> blocks, extracting simple selectors of the form:
 *   text.some-class, .other-class { fill: #OLD; }
 * - For each <text> without explicit fill ATTRIBUTE or fill style declaration but with a mapped class, sets fill="#OLD".
 * - Does not remove or modify <style>, preserving original CSS.
 */
internal fun inlineTextFillFromCss(svg: String): String {
    try {
        val dbf = DocumentBuilderFactory.newInstance()
        dbf.isNamespaceAware = true
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false)
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
        val db = dbf.newDocumentBuilder()
        val doc = db.parse(svg.byteInputStream(Charsets.UTF_8))

        val classToFill = extractClassFillMap(doc)
        if (classToFill.isEmpty()) return svg // nothing to inline

        val root = doc.documentElement
        inlineFillOnTextNodes(root, classToFill)

        val tf = TransformerFactory.newInstance()
        val tr = tf.newTransformer()
        tr.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no")
        val writer = StringWriter()
        tr.transform(DOMSource(doc), StreamResult(writer))
        return writer.toString()
    } catch (_: Throwable) {
        // Silent fallback to original svg on any failure
        return svg
    }
}

/**
 * Extracts a mapping of class -> fill color from the combined text of all <style> elements by scanning rules like:
 *   text.foo, .bar { fill: #RRGGBB; }
 * Only simple class selectors are considered; CSS nesting and high-specificity handling are out of scope.
 */
private fun extractClassFillMap(doc: Document): Map<String, String> {
    val result = LinkedHashMap<String, String>()

    // Collect text from all style elements
    val sb = StringBuilder()
    run {
        val list = doc.getElementsByTagName("style")
        for (i in 0 until list.length) {
            val el = list.item(i) as? Element ?: continue
            val text = el.textContent ?: ""
            if (text.isNotBlank()) sb.appendLine(text)
        }
    }
    val css = sb.toString()
    if (css.isBlank()) return emptyMap()

    // Very simple CSS block parser: `selectors { declarations }`
    val blockRegex = Regex("([^{]+)\\{([^}]*)}", RegexOption.MULTILINE)
    val fillRegex = Regex("(?i)\\bfill\\s*:\\s*([^;\\n]+)")

    for (m in blockRegex.findAll(css)) {
        val selectors = m.groupValues[1]
        val body = m.groupValues[2]
        // find fill in body
        val fillMatch = fillRegex.find(body) ?: continue
        val fill = fillMatch.groupValues[1].trim()

        // For each comma-separated selector, collect simple class names
        for (sel in selectors.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
            val classes = extractClassNames(sel)
            for (c in classes) result.putIfAbsent(c, fill)
        }
    }
    return result
}

private fun extractClassNames(selector: String): List<String> {
    // Capture class identifiers after dots: .foo
    val result = mutableListOf<String>()
    val clsRegex = Regex("\\.([a-zA-Z0-9_-]+)")
    for (m in clsRegex.findAll(selector)) {
        result += m.groupValues[1]
    }
    return result
}

private fun collectClasses(start: Element): List<String> {
    val classes = mutableListOf<String>()
    var cur: Node? = start
    while (cur is Element) {
        val clsAttr = cur.getAttribute("class")
        if (!clsAttr.isNullOrBlank()) {
            for (c in clsAttr.split(' ', '\t', '\n', '\r')) {
                val t = c.trim()
                if (t.isNotEmpty()) classes.add(t)
            }
        }
        cur = cur.parentNode
    }
    return classes
}

private fun inlineFillOnTextNodes(
    el: Element,
    classToFill: Map<String, String>,
) {
    if (el.tagName == "text") {
        if (!el.hasAttribute("fill")) {
            // Also skip if style contains a fill declaration
            val style = el.getAttribute("style")
            val hasStyleFill = Regex("(?i)\\bfill\\s*:").containsMatchIn(style)
            if (!hasStyleFill) {
                val fill =
                    collectClasses(el).firstNotNullOfOrNull { cls ->
                        classToFill[cls]
                    }
                if (fill != null) {
                    el.setAttribute("fill", fill)
                }
            }
        }
    }
    val children = el.childNodes
    for (i in 0 until children.length) {
        val n = children.item(i)
        if (n is Element) inlineFillOnTextNodes(n, classToFill)
    }
}

/**
 * Writes the chart as a UTF-8 SVG to target, replacing any existing file. Cancellation propagates
 * to the caller. Any other failure is logged and shown as an error notification, never thrown.
 */
suspend fun exportChartToSvg(
    spec: Map<String, Any?>,
    target: VirtualFileWrapper,
    project: Project,
) {
    // The CancellationException clause must stay ahead of the Throwable clause, or cancellation
    // would be reported as a failed export. The cancellation check sits between building and
    // writing, so a cancelled export writes nothing after an expensive build.
    try {
        // Compute SVG string
        val svg = toSvg(spec)

        // Ensure still active before writing
        Cancellation.checkCancelled()

        // Write as text file
        Files.writeString(target.file.toPath(), svg, Charsets.UTF_8)
    } catch (ce: CancellationException) {
        // Propagate coroutine cancellation
        throw ce
    } catch (t: Throwable) {
        // The log gets the full stack trace, while the notification shows only t.message, which
        // can be null.
        logger.warn("Failed to export SVG", t)
        // GROUP_ID must match a registered notification group, or this lookup fails while handling
        // the error.
        NotificationGroupManager
            .getInstance()
            .getNotificationGroup(ChartEditorNotificationIds.GROUP_ID)
            .createNotification(
                ChartEditorBundle.message("notification.content.failed.to.export.svg", t.message),
                NotificationType.ERROR,
            ).setDisplayId(ChartEditorNotificationIds.EXPORT_SVG_FAILED)
            .addAction(
                NotificationAction.createSimpleExpiring(ChartEditorBundle.message("notification.content.open.folder")) {
                    // With no parent folder the action does nothing, and the notification expires
                    // once clicked.
                    target.file.parentFile?.let { RevealFileAction.openFile(it.toPath()) }
                },
            ).notify(project)
    }
}

class ExportChartToSvgAction : AnAction(
  ChartEditorBundle.message("action.export.svg.text"), null, AllIcons.Actions.Download), DumbAware {

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val spec = CHART_EDITOR_LETSPLOT_SPEC.getData(e.dataContext) ?: return

    val fileSaver = FileChooserFactory.getInstance().createSaveFileDialog(
      FileSaverDescriptor(ChartEditorBundle.message("dialog.title.save.chart.as.svg"), "", "svg"), project)
    // Null means the user closed the dialog, so nothing is exported.
    val target = fileSaver.save(null as Path?, "chart.svg") ?: return

    runWithModalProgressBlocking(project, ChartEditorBundle.message("dialog.title.exporting.svg")) {
      exportChartToSvg(spec, target, project)
    }
  }
}
