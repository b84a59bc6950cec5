/*
 * Builds the encoding section of the chart editor as a vertical column of optional pickers, chosen
 * by the chart type in the first element of the state pair. The Boolean in the second element only
 * adds a hint line. Column pickers receive null selections as -1 and report the chosen index
 * through the caller's callbacks. Heatmap opacity is instead a fixed list of levels written
 * straight into the entity through onUpdate. The pair also keys the content transition, which this
 * file makes instantaneous.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.ui.component.Text

fun encodingOptionsSelectOrder(onUpdate: (((DSChartEntity) -> DSChartEntity) -> Unit), idx: Int) = onUpdate {
  // optionalIndex maps the picker index to a nullable index; a null result clears order
  // instead of storing a ChannelDef.
  it.copy(order = idx.optionalIndex()?.let { index -> ChannelDef(index) })
}

// No enter/exit animation; the size change is applied without delay.
fun encodingOptionsTransition(scope: AnimatedContentTransitionScope<Pair<ChartType, Boolean>>): ContentTransform = with(scope) {
  EnterTransition.None togetherWith ExitTransition.None using
    // With clip false, content is not clipped to the changing bounds, and tween(0) completes the
    // resize in zero milliseconds.
    SizeTransform(false) { _, _ ->
      tween(0)
    }
}

/**
 * Each nullable field index is passed to its picker as -1, meaning no column is selected.
 */
@Composable
fun AnimatedContentScope.encodingOptionsFields(
  colorLabel: String,
  dataColumns: List<ItemData>,
  colorField: Int?,
  onSelectColor: (Int) -> Unit,
  sizeField: Int?,
  onSelectSize: (Int) -> Unit,
  shapeField: Int?,
  onSelectShape: (Int) -> Unit,
  opacityField: Int?,
  onSelectOpacityField: (Int) -> Unit,
  opacity: Double?,
  onUpdate: (((DSChartEntity) -> DSChartEntity) -> Unit),
  order: ChannelDef?,
  onSelectOrder: (Int) -> Unit,
  currentState: Pair<ChartType, Boolean>
) {
  // Inside this block, first is the chart type and second is the hint flag.
  return with(currentState) {
    Column(
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {

      // The color column picker is shown for every chart type except heatmap.
      if (first != ChartType.HEATMAP) {
        FieldPicker(
          colorLabel,
          dataColumns,
          colorField ?: -1,
          onSelect = onSelectColor,
          optional = true,
          tooltip = ChartEditorBundle.message("ds.chart.color.tooltip")
        )
      }
      // The flag adds text only and hides no picker.
      if (second) {
        Text(ChartEditorBundle.message("ds.chart.color.equals.x.hint"))
      }
      // The size picker appears for these four types only.
      if (first == ChartType.SCATTER
          || first == ChartType.LINE
          || first == ChartType.BAR
          || first == ChartType.HISTOGRAM) {
        FieldPicker(
          ChartEditorBundle.message("ds.chart.size.label"),
          dataColumns,
          sizeField ?: -1,
          onSelect = onSelectSize,
          optional = true
        )
      }

      if (first == ChartType.SCATTER) {
        FieldPicker(
          ChartEditorBundle.message("ds.chart.shape.label"),
          dataColumns,
          shapeField ?: -1,
          onSelect = onSelectShape,
          optional = true
        )
      }

      // Non-heatmap charts map opacity to a column, while heatmaps use the fixed levels below.
      if (first != ChartType.HEATMAP) {
        FieldPicker(
          ChartEditorBundle.message("ds.chart.opacity.label"),
          dataColumns,
          opacityField ?: -1,
          onSelect = onSelectOpacityField,
          optional = true
        )
      }

      if (first == ChartType.HEATMAP) {
        val opacityOptions = listOf("1.0", "0.8", "0.6", "0.4", "0.2")
        // Select the option closest to the current opacity
        val current = opacity?.let { value ->
          val levels = opacityOptions.map { it.toDouble() }
          // For example, 0.75 is 0.05 from 0.8 and 0.15 from 0.6, so index 1 is chosen; minBy
          // keeps the first level on a tie, and a null opacity falls back to index 0 ("1.0").
          val nearest = levels.minBy { op -> kotlin.math.abs(op - value) }
          // The index matches opacityOptions, since levels is mapped from it in the same order.
          levels.indexOf(nearest)
        } ?: 0
        // Keying remember on onUpdate rebuilds the handler only when that callback changes.
        comboBoxWithLabel(
          ChartEditorBundle.message("ds.chart.opacity.label"),
          opacityOptions,
          current,
          onSelected = remember(onUpdate) {
            { idx: Int ->
              onUpdate {
                // For example, index 2 stores 0.6 in the entity.
                it.copy(opacity = opacityOptions[idx].toDouble())
              }
            }
          }
        )
      }

      // The order picker appears only for line and area charts and shows the stored field index,
      // or -1 when order is null.
      if (first == ChartType.LINE || first == ChartType.AREA) {
        FieldPicker(
          ChartEditorBundle.message("ds.chart.orderby.label"),
          dataColumns,
          order?.fieldIndex ?: -1,
          onSelect = onSelectOrder,
          optional = true,
          tooltip = ChartEditorBundle.message("ds.chart.orderby.tooltip")
        )
      }
    }
  }
}
