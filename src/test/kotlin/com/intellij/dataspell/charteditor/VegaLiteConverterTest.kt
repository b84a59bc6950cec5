package com.intellij.dataspell.charteditor

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Columns are indexed in key order: 0 quarter, 1 sales, 2 region. ${'$'} writes a literal $
 * because raw strings have no escapes.
 */
internal const val SAMPLE_BAR_CHART = """{
  "${'$'}schema": "https://vega.github.io/schema/vega-lite/v6.json",
  "data": {"values": [
    {"quarter": "Q1", "sales": 28, "region": "North"},
    {"quarter": "Q1", "sales": 19.5, "region": "South"},
    {"quarter": "Q2", "sales": 43, "region": "North"}
  ]},
  "mark": "bar",
  "encoding": {
    "x": {"field": "quarter", "type": "nominal"},
    "y": {"field": "sales", "type": "quantitative"},
    "color": {"field": "region", "type": "nominal"}
  }
}"""

/**
 * The default single row gives columns a, b and c at indices 0, 1 and 2.
 */
private fun spec(mark: String, encoding: String, values: String = """[{"a": 1, "b": "x", "c": 2}]""") =
  """{"data": {"values": $values}, "mark": $mark, "encoding": $encoding}"""

private fun entityOf(json: String) = vegaLiteToChartData(json).entity

/**
 * Gives null when the channel is absent; throws if the spec has no encoding.
 */
private fun JsonObject.enc(channel: String) = this["encoding"]!!.jsonObject[channel]?.jsonObject

class VegaLiteConverterTest {
  @Test
  fun `a document is read and written back unchanged, and an edit is written back`() {
    assertEquals(vegaLiteCanonical(SAMPLE_BAR_CHART), vegaLiteRoundTripCanonical(SAMPLE_BAR_CHART))

    val data = vegaLiteToChartData(SAMPLE_BAR_CHART)
    assertEquals(listOf(VegaLiteType.NOMINAL, VegaLiteType.QUANTITATIVE, VegaLiteType.NOMINAL), data.columns.map { it.type })
    // xAxisFields = listOf(2) is the "region" column; a null colorField drops the color channel.
    val edited = entityToVegaLite(data.copy(entity = data.entity.copy(chartType = ChartType.LINE, colorField = null, xAxisFields = listOf(2))))
    assertEquals("line", edited["mark"]!!.jsonPrimitive.content)
    assertEquals("region", edited.enc("x")!!["field"]!!.jsonPrimitive.content)
    assertNull(edited.enc("color"))
  }

  @Test
  fun `histogram and heatmap are detected`() {
    val histogram = """{"x": {"field": "a", "type": "quantitative", "bin": true}, "y": {"aggregate": "count"}}"""
    assertEquals(ChartType.HISTOGRAM, entityOf(spec("\"bar\"", histogram)).chartType)
    // "bin": {} counts as binned, just like true.
    assertEquals(ChartType.HISTOGRAM, entityOf(spec("\"bar\"", histogram.replace("true", "{}"))).chartType)
    assertEquals(ChartType.BAR, entityOf(spec("\"bar\"", histogram.replace("true", "false"))).chartType)
    // A binned x with a plain y field, not a count aggregate, stays a bar chart.
    assertEquals(ChartType.BAR, entityOf(spec("\"bar\"", """{"x": {"field": "a", "type": "quantitative", "bin": true}, "y": {"field": "c"}}""")).chartType)
    // A rect mark is a heatmap even with only x encoded.
    assertEquals(ChartType.HEATMAP, entityOf(spec("{\"type\": \"rect\"}", """{"x": {"field": "b", "type": "nominal"}}""")).chartType)
  }

  @Test
  fun `stack and grouped offset are read and written`() {
    val bars = """{"x": {"field": "b", "type": "nominal"}, "y": {"field": "a", "type": "quantitative", "stack": STACK}, "color": {"field": "c"}XOFFSET}"""
    fun read(stack: String, xOffset: String = "") = entityOf(spec("\"bar\"", bars.replace("STACK", stack).replace("XOFFSET", xOffset)))

    assertEquals(Stack.none, read("null").stack)
    assertEquals(Stack.normalize, read("\"normalize\"").stack)
    assertEquals(Stack.zero, read("true").stack)
    // true and unknown strings both fall back to zero stacking.
    assertEquals(Stack.zero, read("\"unknown\"").stack)
    assertTrue(read("null", """, "xOffset": {"field": "c"}""").groupBySeriesOffset)
    // xOffset grouping only counts when the bars are unstacked.
    assertFalse(read("\"zero\"", """, "xOffset": {"field": "c"}""").groupBySeriesOffset)

    val data = vegaLiteToChartData(spec("\"bar\"", bars.replace("STACK", "null").replace("XOFFSET", ", \"xOffset\": {\"field\": \"c\"}")))
    val unstacked = entityToVegaLite(data)
    // Stack.none is written as an explicit JSON null, not left out.
    assertEquals(JsonNull, unstacked.enc("y")!!["stack"])
    assertEquals("c", unstacked.enc("xOffset")!!["field"]!!.jsonPrimitive.content)
    val normalized = entityToVegaLite(data.copy(entity = data.entity.copy(stack = Stack.normalize, groupBySeriesOffset = false)))
    assertEquals("normalize", normalized.enc("y")!!["stack"]!!.jsonPrimitive.content)
    assertNull(normalized.enc("xOffset"))
  }

  @Test
  fun `pie hole is read from the radii, clamped, and written as an inner radius`() {
    val pie = """{"theta": {"field": "a"}, "color": {"field": "b"}}"""
    // 40 / 80 = 0.5.
    assertEquals(0.5, entityOf(spec("""{"type": "arc", "innerRadius": 40, "outerRadius": 80}""", pie)).pieHole)
    // With no outer radius, 120 reads as 1.2 and is clamped to 0.9.
    assertEquals(0.9, entityOf(spec("""{"type": "arc", "innerRadius": 120}""", pie)).pieHole)
    // An outer radius of 0 is treated like a missing one: 30 gives 0.3.
    assertEquals(0.3, entityOf(spec("""{"type": "arc", "innerRadius": 30, "outerRadius": 0}""", pie)).pieHole)
    // Only an arc mark yields a hole.
    assertNull(entityOf(spec("""{"type": "bar", "innerRadius": 30}""", pie)).pieHole)

    val data = vegaLiteToChartData(spec("""{"type": "arc", "innerRadius": 40, "outerRadius": 80}""", pie))
    val mark = entityToVegaLite(data)["mark"]!!.jsonObject
    assertEquals("arc", mark["type"]!!.jsonPrimitive.content)
    // The hole is written as hole × 100: the read 0.5 gives 50, not the original 40.
    assertEquals(50.0, mark["innerRadius"]!!.jsonPrimitive.content.toDouble())
  }

  @Test
  fun `bracketed field names, legend and opacity rules`() {
    val values = """[{"a b": 1, "it's": 2, "['c']": 3}]"""
    // Bracketed names are unwrapped, with \' unescaped, and matched to the columns of the values.
    val fields = entityOf(spec("\"point\"", """{"x": {"field": "['a b']"}, "y": {"field": "['it\\'s']"}, "color": {"field": "['c']"}}""", values))
    assertEquals(listOf(0), fields.xAxisFields)
    assertEquals(listOf(1), fields.yAxisFields)
    assertEquals(2, fields.colorField)

    assertFalse(entityOf(spec("\"point\"", """{"color": {"field": "b", "legend": null}}""")).showLegend)
    // A legend set to null or {"disable": true} on any channel hides the legend.
    assertFalse(entityOf(spec("\"point\"", """{"size": {"field": "a", "legend": {"disable": true}}}""")).showLegend)
    assertTrue(entityOf(spec("\"point\"", """{"color": {"field": "b", "legend": {"orient": "top"}}}""")).showLegend)

    // A field-driven opacity gives no single value.
    assertNull(entityOf(spec("""{"type": "point", "opacity": 0.3}""", """{"opacity": {"field": "a", "value": 0.5}}""")).opacity)
    // A constant opacity encoding overrides the mark's 0.3.
    assertEquals(0.5, entityOf(spec("""{"type": "point", "opacity": 0.3}""", """{"opacity": {"value": 0.5}}""")).opacity)
    assertEquals(0.3, entityOf(spec("""{"type": "point", "opacity": 0.3}""", "{}")).opacity)
  }
}
