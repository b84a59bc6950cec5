// Stand-in for Jewel's Swing bridge (not served here): Compose content in a Swing component.
package org.jetbrains.jewel.bridge

import androidx.compose.runtime.Composable
import androidx.compose.ui.awt.ComposePanel
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * No Jewel theme wraps the content in this stub, unlike the bridge's compose, which applies the
 * Swing bridge theme.
 */
fun compose(focusOnClickInside: Boolean, content: @Composable () -> Unit): JComponent = ComposePanel().apply {
    setContent(content)
    if (focusOnClickInside) {
        addMouseListener(object : MouseAdapter() {
            override fun mousePressed(e: MouseEvent) {
                requestFocusInWindow()
            }
        })
    }
}
