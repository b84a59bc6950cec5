/*
 * Builds the chart options form from one DSChartEntity. Every control reports an edit as a
 * transform function through one remembered onUpdate callback, which hands it to entityChanged
 * together with onChange and the latest entity state. The chart type picks the layout: pie charts
 * get PieOptions. Any other type gets an X axis group, a Y axis group unless it is a histogram,
 * and encoding options, plus extra options for bar and area. Legend options follow
 * entity.isShowLegendVisible() for every chart type.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

// The content of the options panel, inside DSChartOptions' scroll container: a
// focusable column holding the chart type selector, the axis and encoding
// controls, and the legend and bar/area sections that show or hide by chart type.
@Composable
internal fun BoxScope.DSChartOptionsContent(
  firstInputFocusRequester: FocusRequester,
  optionsHasFocus: MutableState<Boolean>,
  entity: DSChartEntity,
  onChange: (DSChartEntity) -> Unit,
  columns: List<ItemData>,
  vegaColumns: List<VegaLiteColumn>
) {
  // Remembered so the clickable keeps one source across recompositions; the null indication means
  // clicks on empty space in the column show no ripple and only move focus to the first input.
  val source = remember { MutableInteractionSource() }
  Column(
    modifier = Modifier
      .padding(16.dp)
      .clickable(source, null, onClick = remember { { focusFirstInput(firstInputFocusRequester, optionsHasFocus) } }),
    verticalArrangement = Arrangement.spacedBy(16.dp),
  ) {
    // The State object stays the same while its value follows each new entity, so onUpdate, which
    // is rebuilt only when onChange changes, still reads the current entity.
    val latestEntity = rememberUpdatedState(entity)
    // Updates are applied to the latest entity, so a stale capture never overwrites newer state
    val onUpdate = remember(onChange) {
      { transform: (DSChartEntity) -> DSChartEntity -> entityChanged(onChange, latestEntity, transform) }
    }

    Row(
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.CenterVertically
    ) {
      // Items come from ChartType.entries in declaration order, so the ordinal used as
      // selectedIndex points at the matching item.
      DSListComboBox(
        items = ChartType.entries.map { ItemData(it.displayName, it.iconKey) },
        selectedIndex = entity.chartType.ordinal,
        modifier = Modifier
          .widthIn(max = 140.dp)
          .focusRequester(firstInputFocusRequester),
        enabled = true,
        onSelectItem = { chartTypeSelected(onUpdate, it) }
      )
    }
    // These transitions are shared by the bar/area and legend sections.
    val enter = expandVertically() + fadeIn()
    val exit = shrinkVertically() + fadeOut()

    if (entity.chartType == ChartType.PIE) {
      PieOptions(columns, entity.colorField, entity.theta, entity.order, entity.orderDescending, entity.pieHole, onUpdate)
    } else {
      // The X axis group gets an empty extra slot; keying it on scaleType and onUpdate gives a new
      // lambda instance when either changes.
      val xAxisContent = remember<@Composable () -> Unit>(entity.scaleType, onUpdate) { {} }
      AxisGroup(
        axis = DSAxis.X,
        chartType = entity.chartType,
        axisFields = entity.xAxisFields,
        columns = columns,
        onSetAxisFields = remember(onUpdate) { { xAxisFieldsChanged(onUpdate, vegaColumns, it) } },
        content = xAxisContent
      )
      if (entity.chartType != ChartType.HISTOGRAM) {
        // The lambda captures the entity as it was when yAggregation or onUpdate last changed, and
        // it is reused until one of them changes.
        val yAxisContent = remember<@Composable () -> Unit>(entity.yAggregation, onUpdate) {
          { yAggregationContent(entity, onUpdate) }
        }
        AxisGroup(
          axis = DSAxis.Y,
          chartType = entity.chartType,
          axisFields = entity.yAxisFields,
          columns = columns,
          onSetAxisFields = remember(onUpdate) { { yAxisFieldsChanged(onUpdate, vegaColumns, it) } },
          content = yAxisContent
        )
      }
      EncodingOptions(
        chartType = entity.chartType,
        colorField = entity.colorField,
        sizeField = entity.sizeField,
        shapeField = entity.shapeField,
        opacityField = entity.opacityField,
        opacity = entity.opacity,
        order = entity.order,
        xAxisFields = entity.xAxisFields,
        yAxisFields = entity.yAxisFields,
        columns = columns,
        onUpdate = onUpdate
      )
      // Switching between two non-pie types animates this section, but switching to PIE removes
      // the whole branch at once, with no exit animation.
      AnimatedVisibility(entity.chartType == ChartType.BAR || entity.chartType == ChartType.AREA, enter = enter, exit = exit) {
        barAreaOptions(onUpdate, entity, enter, exit)
      }
    }

    // This sits outside the pie branch, so it applies to pie charts too.
    AnimatedVisibility(entity.isShowLegendVisible(), enter = enter, exit = exit) {
      legendOptions(entity, onUpdate)
    }
  }
}
