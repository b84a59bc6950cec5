// Stand-in for Jewel (not served here): a split button whose arrow opens a menu, written on Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.window.Popup
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.icon.IconKey

class MenuScope {
    internal class Entry(val iconKey: IconKey?, val onClick: () -> Unit, val content: @Composable () -> Unit)

    /** Null entries are separators. */
    internal val entries = mutableListOf<Entry?>()

    /**
     * The selected flag is dropped, so no item in this menu shows as selected, whereas Jewel's
     * menu marks the selected item.
     */
    fun selectableItem(selected: Boolean, iconKey: IconKey?, onClick: () -> Unit, content: @Composable () -> Unit) {
        entries += Entry(iconKey, onClick, content)
    }
}

fun MenuScope.separator() {
    entries += null
}

@Composable
fun DefaultSplitButton(
    onClick: () -> Unit,
    secondaryOnClick: () -> Unit,
    menuContent: MenuScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        // Colours and shape are fixed here (white fill, 4 dp corners) and the arrow is a text
        // glyph, whereas Jewel's split button takes its look from the current theme style.
        Row(
            Modifier.height(IntrinsicSize.Min).background(Color.White, RoundedCornerShape(4.dp))
                .border(1.dp, borderColor, RoundedCornerShape(4.dp)),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp)) { content() }
            Box(Modifier.width(1.dp).fillMaxHeight().background(borderColor))
            Box(
                Modifier.clickable {
                    secondaryOnClick()
                    menuOpen = true
                }.padding(horizontal = 8.dp, vertical = 6.dp)
            ) { Text("▾") }
        }
        if (menuOpen) {
            val entries = remember(menuContent) { MenuScope().apply(menuContent).entries }
            Popup(onDismissRequest = { menuOpen = false }) {
                Column(Modifier.background(Color.White).border(1.dp, borderColor).padding(4.dp)) {
                    entries.forEach { entry ->
                        if (entry == null) {
                            Divider(org.jetbrains.jewel.ui.Orientation.Horizontal, Modifier.width(120.dp).padding(vertical = 2.dp))
                        } else {
                            Row(
                                Modifier.clickable {
                                    menuOpen = false
                                    entry.onClick()
                                }.padding(6.dp),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                entry.iconKey?.let { Icon(it, null, Modifier.size(16.dp)) }
                                entry.content()
                            }
                        }
                    }
                }
            }
        }
    }
}
