// Stand-in for Lets-Plot (not served here): a 2D vector of doubles, used for plot sizes.
package org.jetbrains.letsPlot.commons.geometry

data class DoubleVector(val x: Double, val y: Double)
