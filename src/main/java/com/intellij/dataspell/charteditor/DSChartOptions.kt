/*
 * Builds a chart options panel: a scrollable options area above an optional footer holding a split
 * button built from the editor config. The column list is turned into named, typed items and
 * handed with the focus requester and shared focus flag to DSChartOptionsContent. Clicking empty
 * panel space moves focus to the first input unless something inside already has focus.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.Orientation
import org.jetbrains.jewel.ui.component.Divider
import org.jetbrains.jewel.ui.component.VerticallyScrollableContainer

@Composable
fun DSChartOptions(
    vegaColumns: List<VegaLiteColumn>,
    entity: DSChartEntity,
    onChange: (DSChartEntity) -> Unit,
    footerActions: DSChartEditorConfig? = null,
) {
    // The column list is rebuilt whenever vegaColumns changes.
    val columns = remember(vegaColumns) {
        // Each column becomes an item with its name and an icon for its type, keeping the column
        // order.
        vegaColumns.map { col -> ItemData(col.name, vegaLiteTypeIcon(col.type)) }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) keeps the options area from growing over the footer below it.
        Column(modifier = Modifier.weight(1f).fillMaxWidth()) {
            val firstInputFocusRequester = remember { FocusRequester() }
            // The state object, not just its value, goes to the content composable, so both read
            // and write the same focus flag.
            val optionsHasFocusState = remember { mutableStateOf(false) }
            var optionsHasFocus by optionsHasFocusState
            // With canFocus false this box never takes focus itself, but onFocusChanged still
            // reports hasFocus true while any child holds focus.
            Box(modifier = Modifier.fillMaxSize()
                .focusTarget()
                .focusProperties { canFocus = false }
                .onFocusChanged { optionsHasFocus = it.hasFocus }
            ) {
                // Transparent click catcher behind the scrollable options.
                val clickCatchInteraction = remember { MutableInteractionSource() }
                Box(modifier = Modifier.fillMaxSize()
                    .clickable(interactionSource = clickCatchInteraction, indication = null) {
                        // The guard stops a click on blank space from pulling focus away from a
                        // field that is already being edited.
                        if (!optionsHasFocus) firstInputFocusRequester.requestFocus()
                    }
                )
                // Declared after the click catcher, so it is drawn above it.
                VerticallyScrollableContainer {
                    DSChartOptionsContent(firstInputFocusRequester, optionsHasFocusState, entity, onChange, columns, vegaColumns)
                }
            }
        }
        // Without a config there is no divider or footer, and the options fill the full height.
        if (footerActions != null) {
            Divider(orientation = Orientation.Horizontal, modifier = Modifier.fillMaxWidth())
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Arrangement.End places the button at the trailing edge of the row.
                SplitButtonFromActions(footerActions)
            }
        }
    }
}
