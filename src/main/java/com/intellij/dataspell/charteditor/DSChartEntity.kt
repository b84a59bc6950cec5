package com.intellij.dataspell.charteditor

import java.time.LocalDate
import org.jetbrains.jewel.ui.icon.IconKey

enum class VegaLiteType { QUANTITATIVE, NOMINAL, TEMPORAL, ORDINAL, GEOJSON }

/**
 * Entry order matters: the chart type combo lists entries in order and maps its index back through
 * entries.
 */
enum class ChartType(val displayName: String, iconName: String) {
  BAR("Bar", "bar"),
  LINE("Line", "line"),
  AREA("Area", "area"),
  SCATTER("Scatter", "scatter"),
  PIE("Pie", "pie"),
  HISTOGRAM("Histogram", "histogram"),
  HEATMAP("Heatmap", "heatmap");

  /**
   * Built from iconName, e.g. BAR resolves "chartType/bar".
   */
  val iconKey: IconKey = chartIcon("chartType/$iconName")

  // The same channels the encoding pickers offer for each chart type.
  val supportsColor: Boolean get() = this != HEATMAP
  val supportsSize: Boolean get() = this == SCATTER || this == LINE || this == BAR || this == HISTOGRAM
  val supportsShape: Boolean get() = this == SCATTER
  val supportsOpacity: Boolean get() = this != HEATMAP
}

enum class ChartScaleType { Continuous, Discrete, Default }

// distinct stays last: the y aggregation picker leaves it out and maps its indices back through entries.
enum class Aggregation { none, sum, mean, min, max, count, median, distinct }

/**
 * center is declared, but the stack picker never lists it.
 */
enum class Stack { none, zero, normalize, center }

enum class DSAxis { X, Y }

enum class LegendPosition { right, bottom }

enum class ChartChannel { RADIAL }

/** The field index of a channel without a field. */
const val NULL_CHANNEL_COLUMN: Int = -1

/**
 * A fieldIndex of NULL_CHANNEL_COLUMN means no field. The other members have defaults, so a bare
 * index is a complete definition.
 */
data class ChannelDef(
  val fieldIndex: Int,
  val aggregate: Aggregation? = null,
  val title: String? = null,
  val sortAscending: Boolean = true,
) {
  /**
   * This is the title, not the column's name, and it is null when no title was set.
   */
  val fieldHeader: String? get() = title

  companion object {
    fun createNoFieldColumnDef(): ChannelDef = ChannelDef(NULL_CHANNEL_COLUMN)
  }
}

/** The chart being edited; every field is an index into the data columns. */
data class DSChartEntity(
  val chartType: ChartType,
  val xAxisFields: List<Int>,
  val yAxisFields: List<Int>,
  val facetingXFields: List<Int>,
  val facetingYFields: List<Int>,
  val scaleType: ChartScaleType,
  val xTitle: String?,
  val yTitle: String?,
  val colorTitle: String?,
  val xType: VegaLiteType?,
  val yType: VegaLiteType?,
  val colorType: VegaLiteType?,
  val yAggregation: Aggregation,
  val stack: Stack,
  val groupBySeriesOffset: Boolean,
  val showLegend: Boolean,
  val colorField: Int?,
  val sizeField: Int?,
  val shapeField: Int?,
  val opacityField: Int?,
  val opacity: Double?,
  val theta: ChannelDef?,
  val pieHole: Double?,
  val order: ChannelDef?,
  val orderDescending: Boolean,
  val textField: Int?,
  val firstRowHeader: Boolean = false,
)

data class VegaLiteColumn(val name: String, val type: VegaLiteType)

data class DSChartData(
  val entity: DSChartEntity,
  val columns: List<VegaLiteColumn>,
  val values: List<Map<String, Any>>,
  val vegaSpec: Map<String, Any?>,
)

/** A column of numbers is quantitative, one of ISO dates temporal, any other nominal. */
fun vegaLiteColumnsFromValues(header: List<String>, values: List<Map<String, Any>>): List<VegaLiteColumn> =
  header.map { name ->
    val cells = values.mapNotNull { it[name] }
    /**
     * Null cells are dropped first, so a column with no values at all is nominal.
     */
    val type = when {
      cells.isEmpty() -> VegaLiteType.NOMINAL
      // Checked before dates, so an all-number column is never temporal. A mix of numbers and
      // strings is nominal.
      cells.all { it is Number } -> VegaLiteType.QUANTITATIVE
      // Only the first ten characters must parse as an ISO yyyy-MM-dd date, so timestamp strings
      // that start with a date count too.
      cells.all { it is String && runCatching { LocalDate.parse(it.take(10)) }.isSuccess } -> VegaLiteType.TEMPORAL
      else -> VegaLiteType.NOMINAL
    }
    VegaLiteColumn(name, type)
  }

/** The entity transforms of the pie options. */
object DSChartEntityDispatcher {
  fun colorFieldUpdate(idx: Int): (DSChartEntity) -> DSChartEntity = { it.copy(colorField = idx) }

  /**
   * An existing theta keeps its aggregate, title and sort and only swaps the field. Without one, a
   * default ChannelDef is made.
   */
  fun thetaFieldUpdate(idx: Int): (DSChartEntity) -> DSChartEntity =
    { it.copy(theta = it.theta?.copy(fieldIndex = idx) ?: ChannelDef(idx)) }

  fun orderFieldUpdate(idx: Int): (DSChartEntity) -> DSChartEntity =
    { it.copy(order = it.order?.copy(fieldIndex = idx) ?: ChannelDef(idx)) }

  fun orderDescendingUpdate(checked: Boolean): (DSChartEntity) -> DSChartEntity = { it.copy(orderDescending = checked) }

  fun pieHoleUpdate(hole: Double): (DSChartEntity) -> DSChartEntity = { it.copy(pieHole = hole) }
}
