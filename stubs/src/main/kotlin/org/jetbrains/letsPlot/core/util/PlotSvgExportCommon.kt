// Stand-in for Lets-Plot (not served here): exports a raw plot spec as a standalone SVG string.
package org.jetbrains.letsPlot.core.util

import org.jetbrains.letsPlot.commons.encoding.RGBEncoder
import org.jetbrains.letsPlot.commons.geometry.DoubleVector

object PlotSvgExportCommon {
    /**
     * Draws the spec as SVG 1.1, 600 x 400 when [plotSize] is null. No bitmaps are embedded, so
     * [rgbEncoder] and [useCssPixelatedImageRendering] are unused.
     */
    @Suppress("UNUSED_PARAMETER")
    fun buildSvgImageFromRawSpecs(
        plotSpec: Map<String, Any?>,
        plotSize: DoubleVector?,
        rgbEncoder: RGBEncoder,
        useCssPixelatedImageRendering: Boolean,
    ): String = SvgPlot(plotSpec, plotSize?.x ?: 600.0, plotSize?.y ?: 400.0).render()
}
