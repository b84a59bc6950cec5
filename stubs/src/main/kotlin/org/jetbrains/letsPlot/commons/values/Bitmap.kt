// Stand-in for Lets-Plot (not served here): a raster image as ARGB pixels, row by row.
package org.jetbrains.letsPlot.commons.values

class Bitmap(val width: Int, val height: Int, val argbInts: IntArray)
