// Stand-in for Jewel (not served here).
package org.jetbrains.jewel.ui.theme

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.SimpleListItemStyle

val JewelTheme.simpleListItemStyle: SimpleListItemStyle
    /**
     * Always a fixed 8 by 4 dp padding here, while Jewel reads this style from the current theme.
     */
    @Composable get() = SimpleListItemStyle(PaddingValues(horizontal = 8.dp, vertical = 4.dp))
