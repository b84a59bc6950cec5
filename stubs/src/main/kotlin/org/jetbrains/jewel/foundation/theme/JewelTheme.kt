// Stand-in for Jewel (not served here): the light theme's colours and text style.
package org.jetbrains.jewel.foundation.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp

class GlobalColors(val panelBackground: Color)

/** The theme's palette; a gray it does not define is null. */
class ThemeColorPalette(private val gray: List<Color>) {
    fun grayOrNull(index: Int): Color? = gray.getOrNull(index - 1)
}

val LocalColorPalette = staticCompositionLocalOf { ThemeColorPalette(emptyList()) }

object JewelTheme {
    val globalColors: GlobalColors
        @Composable get() = GlobalColors(panelBackground = Color(0xFFF7F8FA))

    /**
     * Always light in this stub, whatever the IDE theme, unlike Jewel, which follows the IDE.
     */
    val isDark: Boolean
        @Composable get() = false

    val defaultTextStyle: TextStyle
        @Composable get() = TextStyle(color = Color(0xFF000000), fontSize = 13.sp)
}
