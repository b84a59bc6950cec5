// Stand-in for the IDE platform's SVGLoader (the host is not served here): renders through jsvg.
package com.intellij.util

import com.github.weisj.jsvg.parser.LoaderContext
import com.github.weisj.jsvg.parser.SVGLoader as JsvgLoader
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.InputStream
import java.net.URL
import kotlin.math.ceil

object SVGLoader {
    fun load(url: URL?, stream: InputStream, scale: Float): BufferedImage {
        val document = JsvgLoader().load(stream, url?.toURI(), LoaderContext.createDefault())
            ?: throw java.io.IOException("Cannot read the SVG")
        val size = document.size()
        val image = BufferedImage(ceil(size.width * scale).toInt(), ceil(size.height * scale).toInt(), BufferedImage.TYPE_INT_ARGB)
        val g = image.createGraphics()
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.scale(scale.toDouble(), scale.toDouble())
            document.render(null, g)
        } finally {
            g.dispose()
        }
        return image
    }
}
