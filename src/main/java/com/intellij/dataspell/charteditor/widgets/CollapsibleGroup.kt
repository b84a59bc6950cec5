package com.intellij.dataspell.charteditor.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Text

/** A titled section whose header folds and unfolds its content. */
@Composable
fun CollapsibleGroup(groupName: String, indent: Dp = 8.dp, content: @Composable () -> Unit) {
  // Starts expanded. `remember` keeps the flag across recompositions but not once the group leaves
  // composition, so a group added again opens expanded.
  var expanded by remember { mutableStateOf(true) }
  Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
    Row(Modifier.clickable { expanded = !expanded }, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
      Text(if (expanded) "▾" else "▸")
      Text(groupName, style = JewelTheme.defaultTextStyle.copy(fontWeight = FontWeight.Bold))
    }
    // When folded, the content is not composed at all, so any state it remembers is dropped and
    // rebuilt on unfolding.
    if (expanded) {
      Box(Modifier.padding(start = indent)) { content() }
    }
  }
}
