/*
 * Expresses each chart-option edit as a transform from one DSChartEntity to the next and passes it
 * to an onUpdate callback instead of mutating the entity. Axis-field changes also set the axis
 * type from the first selected column. The aggregation combo box keeps its selected index in
 * Compose state beside the entity.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

fun chartTypeSelected(onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit, index: Int) {
  onUpdate {
    it.copy(chartType = ChartType.entries[index])
  }
}

fun xAxisFieldsChanged(
  onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
  vegaColumns: List<VegaLiteColumn>,
  fields: List<Int>
) {
  // With fields [2, 0], xType becomes vegaColumns[2].type; an empty list sets xType to null, and
  // an index outside vegaColumns throws.
  onUpdate { cur ->
    val inferred = fields.firstOrNull()?.let { i -> vegaColumns[i].type }
    cur.copy(xAxisFields = fields, xType = inferred)
  }
}

@Composable
fun yAggregationContent(entity: DSChartEntity, onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit) {
  Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
    // Keyed on the ordinal, so the local index is recreated when the entity's aggregation changes
    // elsewhere.
    val aggIndex = remember(entity.yAggregation.ordinal) { mutableIntStateOf(entity.yAggregation.ordinal) }

    val onSelectAggregation = remember(aggIndex, onUpdate) { { index: Int -> selectYAggregation(onUpdate, aggIndex, index) } }

    // "distinct" is not offered as a y-axis aggregation
    comboBoxWithLabel(ChartEditorBundle.message("ds.chart.aggregate"),
                      Aggregation.entries.filter { it != Aggregation.distinct }.map { it.name },
                      aggIndex.intValue, onSelectAggregation)
  }
}

private fun selectYAggregation(
  onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
  aggIndex: MutableIntState,
  index: Int
) {
  // Updates the combo's shown selection at once, before the entity transform runs.
  aggIndex.intValue = index
  onUpdate {
    it.copy(yAggregation = Aggregation.entries[index])
  }
}

fun yAxisFieldsChanged(
  onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
  vegaColumns: List<VegaLiteColumn>,
  fields: List<Int>
) {
  onUpdate { cur ->
    val inferred = fields.firstOrNull()?.let { i -> vegaColumns[i].type }
    cur.copy(yAxisFields = fields, yType = inferred)
  }
}

fun focusFirstInput(
  firstInputFocusRequester: FocusRequester,
  optionsHasFocus: MutableState<Boolean>,
) {
  // Skips the request when focus is already inside the options, so it is not taken from the field
  // in use.
  if (!optionsHasFocus.value) {
    firstInputFocusRequester.requestFocus()
  }
}

fun entityChanged(
  onChange: (DSChartEntity) -> Unit,
  latestEntity: State<DSChartEntity>,
  transform: (DSChartEntity) -> DSChartEntity,
) {
  // Reads latestEntity at call time, so the transform applies to the current entity rather than an
  // earlier captured one.
  onChange(transform(latestEntity.value))
}
