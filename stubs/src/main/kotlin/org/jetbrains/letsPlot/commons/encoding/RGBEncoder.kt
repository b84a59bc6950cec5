// Stand-in for Lets-Plot (not served here): turns bitmaps into data URLs for embedding in SVG.
package org.jetbrains.letsPlot.commons.encoding

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.imageio.ImageIO
import org.jetbrains.letsPlot.commons.values.Bitmap

interface RGBEncoder {
    fun toDataUrl(bitmap: Bitmap): String
}

object Png {
    /** Encodes the bitmap as a `data:image/png;base64,...` URL. */
    fun encodeDataImage(bitmap: Bitmap): String {
        val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
        image.setRGB(0, 0, bitmap.width, bitmap.height, bitmap.argbInts, 0, bitmap.width)
        val bytes = ByteArrayOutputStream()
        check(ImageIO.write(image, "png", bytes)) { "No PNG writer available" }
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(bytes.toByteArray())
    }
}
