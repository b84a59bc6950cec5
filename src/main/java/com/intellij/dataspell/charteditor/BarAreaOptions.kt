/*
 * Renders the stacking and series-offset controls of the chart editor for bar and area charts.
 * Neither control changes the entity directly: each passes onUpdate a function from the current
 * DSChartEntity to a copy, and the caller applies it. The stack choice also decides whether the
 * offset checkbox is shown. Choosing any stack other than none clears groupBySeriesOffset.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

@Composable
fun barAreaOptions(onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit, entity: DSChartEntity, enter: EnterTransition, exit: ExitTransition) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // Holds the latest onUpdate, so the remembered lambdas below never call a stale callback.
    val onUpdateStable = rememberUpdatedState(onUpdate)
    // Area charts are not offered Stack.none. The list is rebuilt only when chartType changes.
    val availableStacks = remember(entity.chartType) {
      if (entity.chartType == ChartType.AREA) listOf(Stack.zero, Stack.normalize)
      else listOf(Stack.none, Stack.zero, Stack.normalize)
    }
    // A stack missing from the list, such as none on an area chart, gives indexOf -1, which is
    // coerced to 0 so the first option is shown.
    val selectedIndex = remember(availableStacks) { mutableIntStateOf(availableStacks.indexOf(entity.stack).coerceAtLeast(0)) }
    comboBoxWithLabel(
      label = ChartEditorBundle.message("ds.chart.stack.label"),
      items = availableStacks.map { it.name },
      selectedIndex = selectedIndex.intValue,
      onSelected = { idx ->
        selectedIndex.intValue = idx
        val newStack = availableStacks[idx]
        // Series offset grouping is kept only for unstacked charts
        onUpdateStable.value { cur -> cur.copy(stack = newStack, groupBySeriesOffset = if (newStack != Stack.none) false else cur.groupBySeriesOffset) }
      },
      tooltipText = ChartEditorBundle.message("ds.chart.stack.tooltip")
    )
    // The checkbox shows only for unstacked bar charts that have a colour field.
    AnimatedVisibility(
      visible = entity.chartType == ChartType.BAR && entity.stack == Stack.none && entity.colorField != null,
      enter = enter,
      exit = exit
    ) {
      Tooltip(tooltip = {
        Text(ChartEditorBundle.message("ds.chart.xoffset.tooltip"))
      }) {
        CheckboxRow(
          ChartEditorBundle.message("ds.chart.xoffset.label"),
          entity.groupBySeriesOffset,
          onCheckedChange = remember(onUpdateStable) { { checked -> onUpdateStable.value { cur -> cur.copy(groupBySeriesOffset = checked) } } },
          modifier = Modifier.padding(start = 8.dp, top = 4.dp)
        )
      }
    }
  }
}
