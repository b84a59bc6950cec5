/*
 * Shows a collapsible group for one chart axis, with a combo box that picks a single column for
 * that axis, followed by caller-supplied content. Choosing an entry only sets a flag, and when the
 * popup closes the chosen index replaces the whole axis field list through onSetAxisFields.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.intellij.dataspell.charteditor.widgets.CollapsibleGroup
import org.jetbrains.jewel.foundation.lazy.rememberSelectableLazyListState
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.SimpleListItem
import org.jetbrains.jewel.ui.theme.simpleListItemStyle

@Composable
fun AxisGroup(
  axis: DSAxis,
  chartType: ChartType,
  axisFields: List<Int>,
  columns: List<ItemData>,
  onSetAxisFields: (List<Int>) -> Unit,
  label: String = if (axis == DSAxis.X) {
    // A histogram's X label gets " (quantitative)" appended, other chart types use the plain X
    // label, and any non-X axis gets the Y label.
    if (chartType == ChartType.HISTOGRAM) ChartEditorBundle.message("ds.chart.axis.x") + " (quantitative)" else ChartEditorBundle.message("ds.chart.axis.x")
  } else ChartEditorBundle.message("ds.chart.axis.y"),
  content: @Composable () -> Unit,
) {
  CollapsibleGroup(
    groupName = label,
  ) {
    Column {
      // This is keyed only on axis, so it starts from the first axis field, or -1 for none, and
      // later changes to axisFields alone do not reset it.
      val selectedAxisEntry = remember(axis) {
        mutableIntStateOf(axisFields.firstOrNull() ?: -1)
      }
      // This lets the popup callback reach the newest onSetAxisFields lambda rather than the one
      // captured when it was created.
      val onSetAxisFieldsState by rememberUpdatedState(onSetAxisFields)
      // applySelection sets this and closing the popup clears it, so closing without a selection
      // reports nothing.
      val selectionApplied = remember(axis) { mutableStateOf(false) }

      val listState = rememberSelectableLazyListState()
      // The picker is hidden once the axis holds at least as many fields as there are columns.
      if (axisFields.size < columns.size) {
        Box(contentAlignment = Alignment.TopStart) {
          DSListComboBox(
            columns,
            selectedIndex = selectedAxisEntry,
            modifier = Modifier.fillMaxWidth(),
            registerFocusedComponent = true,
            onPopupVisibilityChange = { visible ->
              if (!visible && selectionApplied.value) {
                // The list popup closes, the selection has been changed by user
                // Replaces the whole list with the single chosen field.
                onSetAxisFieldsState(listOf(selectedAxisEntry.intValue))
              }

              selectionApplied.value = false
            },
            state = listState,
            applySelection = { selectionApplied.value = true },
          )
          // While nothing is selected (-1), an empty list item is drawn at the combo box's start.
          if (selectedAxisEntry.intValue == -1) {
            SimpleListItem(
              text = "",
              modifier = Modifier.align(Alignment.CenterStart),
              style = JewelTheme.simpleListItemStyle
            )
          }
        }
        Spacer(Modifier.height(12.dp))
      }

      content()
    }
  }
}
