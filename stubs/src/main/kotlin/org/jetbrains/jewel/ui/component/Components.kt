// Stand-in for Jewel (not served here): plain controls written on Compose foundation.
package org.jetbrains.jewel.ui.component

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.TooltipPlacement
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import javax.imageio.ImageIO
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.icon.IconKey

internal val borderColor = Color(0xFFC9CCD6)
internal val accentColor = Color(0xFF3574F0)

@Composable
fun Text(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = JewelTheme.defaultTextStyle,
    overflow: TextOverflow = TextOverflow.Clip,
    softWrap: Boolean = true,
    maxLines: Int = Int.MAX_VALUE,
) = BasicText(text, modifier, style, overflow = overflow, softWrap = softWrap, maxLines = maxLines)

@Composable
fun Divider(orientation: Orientation, modifier: Modifier = Modifier) {
    // Only a 1 dp horizontal line in a fixed border colour is drawn; Jewel's Divider also supports
    // vertical orientation and takes its colour and thickness from the theme.
    if (orientation == Orientation.Horizontal) Box(modifier.height(1.dp).background(borderColor))
}

@Composable
fun VerticallyScrollableContainer(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val scrollState = rememberScrollState()
    Box(modifier) {
        Box(Modifier.verticalScroll(scrollState), content = content)
        VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}

class SimpleListItemStyle(val contentPadding: PaddingValues)

@Composable
fun SimpleListItem(text: String, modifier: Modifier = Modifier, style: SimpleListItemStyle) =
    Text(text, modifier.padding(style.contentPadding))

@Composable
fun CheckboxRow(
    text: String,
    checked: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    Row(
        modifier.toggleable(checked, enabled = enabled, role = Role.Checkbox, onValueChange = onCheckedChange),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box is only filled with the accent colour when checked, with no check mark drawn,
        // unlike Jewel's checkbox.
        Box(
            Modifier.size(14.dp)
                .background(if (checked) accentColor else Color.White, RoundedCornerShape(3.dp))
                .border(1.dp, if (enabled) accentColor else borderColor, RoundedCornerShape(3.dp))
        )
        Text(text, style = JewelTheme.defaultTextStyle.copy(color = if (enabled) Color.Black else Color.Gray))
    }
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tooltip(tooltip: @Composable () -> Unit, verticalGap: Dp = 4.dp, content: @Composable () -> Unit) {
    TooltipArea(
        tooltip = {
            Box(Modifier.background(Color(0xFFFFFFE1)).border(1.dp, borderColor).padding(6.dp)) { tooltip() }
        },
        tooltipPlacement = TooltipPlacement.ComponentRect(offset = DpOffset(0.dp, verticalGap)),
        content = content,
    )
}

@Composable
fun Icon(key: IconKey, contentDescription: String?, modifier: Modifier = Modifier) {
    val bitmap = remember(key) {
        // The resource is read with ImageIO, so only raster formats such as PNG load. A missing
        // resource or an SVG fails with an exception, whereas Jewel's Icon also renders SVG icons.
        key.iconClass.classLoader.getResourceAsStream(key.path)!!.use { ImageIO.read(it).toComposeImageBitmap() }
    }
    Image(bitmap, contentDescription, modifier)
}
