// Stand-in for Lets-Plot (not served here): shows a raw plot spec in Compose as an SVG rendered by jsvg.
package org.jetbrains.letsPlot.compose

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader
import com.github.weisj.jsvg.view.ViewBox
import java.awt.Component
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import org.jetbrains.letsPlot.core.util.SvgPlot

/**
 * Draws [rawSpec] at the size this panel gets (600 x 400 dp when unbounded). The plot is laid out in
 * dp and rasterised at the screen density, so it never distorts and [preserveAspectRatio] is unused.
 * Rendering failures show their message; renderer warnings go to [computationMessagesHandler].
 */
@Suppress("UNUSED_PARAMETER")
@Composable
fun PlotPanelRaw(
    rawSpec: MutableMap<String, Any?>,
    preserveAspectRatio: Boolean,
    modifier: Modifier,
    errorTextStyle: TextStyle,
    errorModifier: Modifier,
    computationMessagesHandler: (List<String>) -> Unit,
) {
    BoxWithConstraints(modifier) {
        val density = LocalDensity.current.density
        val widthPx = if (constraints.hasBoundedWidth) constraints.maxWidth else (600 * density).toInt()
        val heightPx = if (constraints.hasBoundedHeight) constraints.maxHeight else (400 * density).toInt()
        if (widthPx <= 0 || heightPx <= 0) return@BoxWithConstraints
        val result = remember(rawSpec, widthPx, heightPx, density) {
            try {
                // The picture comes from this stub's own SVG writer, rasterised by jsvg, so only
                // what SvgPlot can draw appears, while Lets-Plot renders the whole spec itself.
                Result.success(renderPlot(rawSpec, widthPx, heightPx, density))
            } catch (e: Exception) {
                Result.failure(e)
            }
        }
        val plot = result.getOrNull()
        if (plot != null) {
            LaunchedEffect(plot) {
                if (plot.second.isNotEmpty()) computationMessagesHandler(plot.second)
            }
            Image(plot.first, contentDescription = null, modifier = Modifier.fillMaxSize())
        } else {
            val error = result.exceptionOrNull()
            BasicText(error?.message ?: error.toString(), errorModifier, errorTextStyle)
        }
    }
}

private fun renderPlot(spec: Map<String, Any?>, widthPx: Int, heightPx: Int, density: Float): Pair<ImageBitmap, List<String>> {
    val plot = SvgPlot(spec, widthPx / density.toDouble(), heightPx / density.toDouble())
    val svg = plot.render()
    val document = SVGLoader().load(svg.byteInputStream(), null, LoaderContext.createDefault())
        ?: error("The plot SVG could not be parsed")
    val image = BufferedImage(widthPx, heightPx, BufferedImage.TYPE_INT_ARGB)
    val g = image.createGraphics()
    try {
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        document.render(null as Component?, g, ViewBox(0f, 0f, widthPx.toFloat(), heightPx.toFloat()))
    } finally {
        g.dispose()
    }
    return image.toComposeImageBitmap() to plot.messages.toList()
}
