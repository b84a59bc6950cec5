// Stand-in for the IDE platform's JBUIScale (the host is not served here): the screen's scale.
package com.intellij.ui.scale

import java.awt.GraphicsEnvironment

object JBUIScale {
    fun sysScale(): Float =
        if (GraphicsEnvironment.isHeadless()) 1f
        else GraphicsEnvironment.getLocalGraphicsEnvironment().defaultScreenDevice.defaultConfiguration.defaultTransform.scaleX.toFloat()
}
