/*
 * Builds the settings panel for a pie chart: pickers for the color, angle and order fields, a
 * descending checkbox and a donut-hole size combo box. No control changes the chart directly. Each
 * one passes a transform from DSChartEntityDispatcher to onUpdate, and the caller applies it.
 * Handlers are remembered with onUpdate as the key, so they are rebuilt only when that callback
 * changes.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.math.abs

@Composable
fun PieOptions(
  columns: List<ItemData>,
  colorField: Int?,
  theta: ChannelDef?,
  order: ChannelDef?,
  orderDescending: Boolean,
  pieHole: Double?,
  onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
) {
  val onSelectColor = remember(onUpdate) {
    { idx: Int -> onUpdate(DSChartEntityDispatcher.colorFieldUpdate(idx)) }
  }
  val onSelectTheta = remember(onUpdate) {
    { idx: Int -> onUpdate(DSChartEntityDispatcher.thetaFieldUpdate(idx)) }
  }
  val onSelectOrder = remember(onUpdate) {
    { idx: Int -> onUpdate(DSChartEntityDispatcher.orderFieldUpdate(idx)) }
  }
  val onToggleOrderDesc = remember(onUpdate) {
    { checked: Boolean -> onUpdate(DSChartEntityDispatcher.orderDescendingUpdate(checked)) }
  }

  Column(
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // A null colorField is passed to FieldPicker as index -1, and the theta and order pickers do
    // the same.
    FieldPicker(
      label = ChartEditorBundle.message("ds.chart.pie.color.label"),
      columns = columns,
      selectedIndex = colorField ?: -1,
      onSelect = onSelectColor,
      enabled = true,
      tooltip = ChartEditorBundle.message("ds.chart.pie.color.tooltip"),
    )

    FieldPicker(
      label = ChartEditorBundle.message("ds.chart.pie.angle.label"),
      columns = columns,
      selectedIndex = theta?.fieldIndex ?: -1,
      onSelect = onSelectTheta,
      enabled = true,
      tooltip = ChartEditorBundle.message("ds.chart.pie.angle.tooltip"),
    )

    Column(
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.Start,
    ) {
      FieldPicker(
        label = ChartEditorBundle.message("ds.chart.pie.orderby.label"),
        columns = columns,
        selectedIndex = order?.fieldIndex ?: -1,
        onSelect = onSelectOrder,
        enabled = true,
        tooltip = ChartEditorBundle.message("ds.chart.pie.orderby.tooltip"),
        modifier = Modifier.fillMaxWidth(),
      )
      // The descending toggle only has meaning once an order channel exists, so it expands into
      // view when order is set and collapses when order is null.
      AnimatedVisibility(
        visible = order != null,
        enter = expandVertically() + fadeIn(),
        exit = shrinkVertically() + fadeOut(),
      ) {
        Row(
          Modifier.fillMaxWidth().then(noTextFieldPadding),
          verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
          ThrottledCheckbox(
            checked = orderDescending,
            text = "Descending order",
            onCheckedChange = onToggleOrderDesc,
          )
        }
      }
    }

    // The labels and fractions are parallel lists, and a combo index picks from both, so they must
    // keep the same length and order.
    val options = listOf("0%", "10%", "25%", "50%", "65%", "75%", "85%", "90%")
    val fractions = listOf(0.0, 0.10, 0.25, 0.50, 0.65, 0.75, 0.85, 0.90)
    // Snap the current hole size to the closest preset option.
    val currentFrac = (pieHole ?: 0.0).coerceIn(0.0, 0.9)
    // Clamping and snapping work like this: 0.3 is closer to 0.25 (distance 0.05) than to 0.5
    // (0.2), so "25%" is shown. A null pieHole shows "0%", and 0.95 clamps to 0.9. On a tie, minBy
    // keeps the earlier preset.
    val nearest = fractions.minBy { abs(it - currentFrac) }
    val selectedIndex = fractions.indexOf(nearest).coerceAtLeast(0)

    // This handler converts the chosen combo index back to its fraction before dispatching.
    val onSelectHole = remember(onUpdate) {
      { idx: Int -> onUpdate(DSChartEntityDispatcher.pieHoleUpdate(fractions[idx])) }
    }

    comboBoxWithLabel(
      label = ChartEditorBundle.message("ds.chart.pie.donut.hole.label"),
      items = options,
      selectedIndex = selectedIndex,
      onSelected = onSelectHole,
    )
  }
}
