package com.intellij.dataspell.charteditor

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/**
 * The cast fails if the key is missing or holds another shape, which fails the test.
 */
@Suppress("UNCHECKED_CAST")
internal val Map<String, Any?>.theme get() = this["theme"] as Map<String, Any?>

@Suppress("UNCHECKED_CAST")
internal val Map<String, Any?>.layers get() = this["layers"] as List<Map<String, Any?>>

/**
 * Gives the aesthetic names of the scales in order, e.g. ["fill", "color"].
 */
@Suppress("UNCHECKED_CAST")
private val Map<String, Any?>.scaleAesthetics get() = (this["scales"] as List<Map<String, Any?>>).map { it["aesthetic"] }

/** The themed spec DSChart hands on for [chartData] drawn with [entity]. */
@OptIn(ExperimentalTestApi::class)
internal fun drawnSpec(chartData: DSChartData, entity: DSChartEntity = chartData.entity): Map<String, Any?>? {
  // Stays null if DSChart never hands on a spec; callers then fail on `!!`.
  var spec: Map<String, Any?>? = null
  runComposeUiTest {
    setContent { DSChart(entity, chartData.vegaSpec) { spec = it } }
    waitForIdle()
  }
  return spec
}

@OptIn(ExperimentalTestApi::class)
class DSChartTest {
  private val bars = vegaLiteToChartData(SAMPLE_BAR_CHART)

  @Test
  fun `the editor draws the document, then redraws the edited chart`() = runComposeUiTest {
    var spec: Map<String, Any?>? = null
    setContent { DSChartEditorContent(bars, null) { spec = it } }
    waitForIdle()
    assertEquals("bar", spec!!.layers.single()["geom"])
    assertEquals("bottom", spec!!.theme["legend_position"])
    // For a bar chart, fill and color palette scales are added in that order.
    assertEquals(listOf("fill", "color"), spec!!.scaleAesthetics)

    // The first click opens the chart type picker; the second chooses from it.
    onNodeWithText("Bar").performClick()
    onNodeWithText("Line").performClick()
    waitForIdle()
    assertEquals("line", spec!!.layers.single()["geom"])

    onNodeWithText("Show legend").performClick()
    waitForIdle()
    assertEquals("none", spec!!.theme["legend_position"])
  }

  @Test
  fun `a missing required field shows its empty-state text`() = runComposeUiTest {
    setContent { DSChart(bars.entity.copy(xAxisFields = emptyList()), bars.vegaSpec) }
    onNodeWithText(ChartEditorBundle.message("ds.chart.empty.choose.x")).assertExists()
  }

  @Test
  fun `a spec the converter cannot read shows the generic error`() = runComposeUiTest {
    // A geoshape mark cannot be converted, so the generic error replaces the chart.
    setContent { DSChart(bars.entity, bars.vegaSpec + ("mark" to "geoshape")) }
    onNodeWithText(ChartEditorBundle.message("ds.chart.error.generic")).assertExists()
  }

  @Test
  fun `empty-state messages`() {
    // theta = ChannelDef(1) points at column 1, "sales".
    val pie = bars.entity.copy(chartType = ChartType.PIE, theta = ChannelDef(1))
    // With both angle and colour missing, the angle message wins.
    assertEquals(ChartEditorBundle.message("ds.chart.pie.angle.empty"), emptyStateMessage(pie.copy(theta = null, colorField = null)))
    assertEquals(ChartEditorBundle.message("ds.chart.pie.color.empty"), emptyStateMessage(pie.copy(colorField = null)))
    assertNull(emptyStateMessage(pie))
    val histogram = bars.entity.copy(chartType = ChartType.HISTOGRAM, yAxisFields = emptyList())
    // A histogram needs only x, so an empty y list gives no message.
    assertNull(emptyStateMessage(histogram))
    assertEquals(ChartEditorBundle.message("ds.chart.empty.choose.x"), emptyStateMessage(histogram.copy(xAxisFields = emptyList())))
    val none = bars.entity.copy(xAxisFields = emptyList(), yAxisFields = emptyList())
    assertEquals(ChartEditorBundle.message("ds.chart.empty.choose.x.and.y"), emptyStateMessage(none))
    assertEquals(ChartEditorBundle.message("ds.chart.empty.choose.y"), emptyStateMessage(none.copy(xAxisFields = listOf(0))))
    // A count aggregation needs no y field.
    assertNull(emptyStateMessage(none.copy(xAxisFields = listOf(0), yAggregation = Aggregation.count)))
  }

  @Test
  fun `the donut hole is clamped onto pie layers only`() {
    // With no outer radius, an inner radius of 50 reads as a hole of 0.5.
    val pie = vegaLiteToChartData(
      """{"data": {"values": [{"k": "a", "v": 1}, {"k": "b", "v": 3}]}, "mark": {"type": "arc", "innerRadius": 50},
         "encoding": {"theta": {"field": "v"}, "color": {"field": "k"}}}"""
    )
    val layer = drawnSpec(pie)!!.layers.single()
    assertEquals(0.5, layer["hole"])
    assertEquals(0.75, layer["size"])
    assertEquals("y", layer["size_unit"])
    // 1.5 is clamped to 0.9.
    assertEquals(0.9, drawnSpec(pie, pie.entity.copy(pieHole = 1.5))!!.layers.single()["hole"])
    assertFalse("hole" in drawnSpec(pie, pie.entity.copy(pieHole = null))!!.layers.single())
    // Setting the entity to PIE is not enough: the layer drawn from the bar document gets no hole.
    assertFalse("hole" in drawnSpec(bars, bars.entity.copy(chartType = ChartType.PIE, theta = ChannelDef(1), pieHole = 0.5))!!.layers.single())
  }

  @Test
  fun `palette scales follow the colour mapping and chart type`() {
    fun themed(chartType: ChartType, spec: Map<String, Any?>): Map<String, Any?> {
      // applyTheme writes into the map it is given, so a mutable copy is passed and read back.
      val out = mutableCopy(spec)
      @OptIn(ExperimentalTestApi::class)
      runComposeUiTest {
        // applyTheme is composable, so it runs inside a test composition.
        setContent { applyTheme(bars.entity.copy(chartType = chartType), out, "right", isEditorBackground = true) }
        waitForIdle()
      }
      return out
    }
    val colored = mapOf("mapping" to mapOf("x" to "a"), "layers" to listOf(mapOf("geom" to "point", "mapping" to mapOf("color" to "b"))))
    assertEquals(listOf("fill", "color"), themed(ChartType.BAR, colored).scaleAesthetics)
    // A scatter chart with a colour mapping gets no palette scales.
    assertEquals(emptyList<Any?>(), themed(ChartType.SCATTER, colored).scaleAesthetics)
    // Without a colour mapping, an existing x scale is kept and fill and color are appended after
    // it.
    assertEquals(listOf("x", "fill", "color"), themed(ChartType.SCATTER, mapOf("scales" to listOf(mapOf("aesthetic" to "x")))).scaleAesthetics)
    val ownScale = colored + ("scales" to listOf(mapOf("aesthetic" to "Fill", "values" to listOf("#000000"))))
    // The document's own "Fill" scale, differing only in case, stops both palette scales from
    // being added.
    assertEquals(listOf("Fill"), themed(ChartType.BAR, ownScale).scaleAesthetics)
    assertEquals(mapOf("blank" to true), themed(ChartType.PIE, colored).theme["axis_text"])
  }

  @Suppress("UNCHECKED_CAST")
  private fun mutableCopy(spec: Map<String, Any?>): MutableMap<String, Any> = spec.toMutableMap() as MutableMap<String, Any>
}
