/*
 * Converts Vega-Lite JSON specs to and from the DSChartData model. Parsing runs through
 * convertJsonObject and jsonElementToAny, which turn the JSON into plain Kotlin maps, lists and
 * scalars. The inline data rows then supply a header, and vegaLiteToEntity reads the mark and
 * encoding channels into a DSChartEntity by looking up each field name in that header; the parsed
 * map itself is kept as vegaSpec. entityToVegaLite goes the other way, writing channel objects
 * from the entity's column indices and reading the kept vegaSpec to preserve stack placement,
 * field names, offsets, schema, description and title. Test-only helpers chain both directions and
 * sort keys so that results can be compared as strings.
 */
package com.intellij.dataspell.charteditor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.jetbrains.annotations.TestOnly
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

/**
 * Parses and generates Vega-Lite specifications (subset focused on current DSChartEntity features).
 * Only a subset of Vega-Lite JSON is considered; unknown channels or marks are approximated or ignored.
 */
fun vegaLiteToChartData(jsonContent: String): DSChartData {
  // The cast throws ClassCastException when the top-level JSON is not an object, and
  // parseToJsonElement throws on malformed text; neither failure is caught here.
  val contentParsed = Json.parseToJsonElement(jsonContent) as JsonObject
  val contentAsMap = convertJsonObject(contentParsed)
  // Only inline rows under data.values are read; any other data source gives an empty row list, so
  // every field lookup below fails and no channel resolves to a column.
  val dataObj = contentAsMap["data"] as? Map<*, *>
  // Elements of values that are not objects are dropped without notice.
  val vals = (dataObj?.get("values") as? List<*>)
    ?.mapNotNull { it as? Map<*, *> }
    .orEmpty()
  // Keep only string keys with non-null values.
  val values = vals.map { row ->
    row.mapNotNull { (k, v) -> (k as? String)?.let { key -> v?.let { key to it } } }.toMap()
  }
  // The header comes from the first row only, so keys that appear only in later rows get no column
  // index. A key whose value is null in the first row also disappears, because null values were
  // filtered out just above.
  val header = headerFromValues(values)
  val entity = vegaLiteToEntity(contentAsMap, header)
  val columns = vegaLiteColumnsFromValues(header, values)
  // The whole converted map is stored so that entityToVegaLite can later recover field names,
  // stack placement and offsets that the entity does not model.
  return DSChartData(entity, columns, values, contentAsMap)
}

/**
 * Column order follows the key order of the first row, which the associate and toMap calls keep
 * from the JSON object; with no rows the header is empty.
 */
fun headerFromValues(values: List<Map<String, Any>>): List<String> =
  values.firstOrNull()?.keys?.toList().orEmpty()

/**
 * Matching ignores case, so "Quantitative" works, while a null or unrecognised type gives null and
 * leaves the entity's type for that channel unset.
 */
private fun toVegaLiteType(raw: String?): VegaLiteType? {
  return when (raw?.lowercase()) {
    "quantitative" -> VegaLiteType.QUANTITATIVE
    "nominal" -> VegaLiteType.NOMINAL
    "temporal" -> VegaLiteType.TEMPORAL
    "ordinal" -> VegaLiteType.ORDINAL
    "geojson" -> VegaLiteType.GEOJSON
    else -> null
  }
}

fun vegaLiteToEntity(vegaSpec: Map<String, Any?>, header: List<String>): DSChartEntity {
  // asMap returns an empty map for a missing or non-map encoding, so every channel lookup below
  // yields null instead of throwing.
  val enc = asMap(vegaSpec["encoding"])
  val markObj = vegaSpec["mark"]
  // The mark may be a bare string such as "bar" or an object such as {"type":"bar"}; both reduce
  // to a lowercased type name, and anything else gives null.
  val markType = when (markObj) {
    is String -> markObj.lowercase()
    is Map<*, *> -> asString(asMap(markObj)["type"])?.lowercase()
    else -> null
  }
  // Unknown or missing marks fall back to SCATTER; the variable is mutable because the histogram
  // and heatmap checks below can override it.
  var chartType = when (markType) {
    "bar" -> ChartType.BAR
    "line" -> ChartType.LINE
    "area" -> ChartType.AREA
    "point", "circle", "square", "tick" -> ChartType.SCATTER
    "arc", "pie" -> ChartType.PIE
    "rect" -> ChartType.HEATMAP
    else -> ChartType.SCATTER
  }
  // Histogram detection: bar mark with binned quantitative x + aggregated y (robust to missing y.type)
  run {
    val xEnc = asMap(enc["x"])
    val yEnc = asMap(enc["y"])
    val xTypeRaw = asString(xEnc["type"])?.trim()?.lowercase()
    val xBinRaw = xEnc["bin"]
    // A bin value counts only when it is true or any object, for example {"maxbins":20}; false, a
    // string or a missing key mean not binned.
    val xHasBinning = when (xBinRaw) { is Boolean -> xBinRaw; is Map<*, *> -> true; else -> false }
    val yAggRaw = asString(yEnc["aggregate"])?.trim()
    val yHasAggregate = !yAggRaw.isNullOrEmpty()
    val yTypeRaw = asString(yEnc["type"])?.trim()?.lowercase()
    // Example: mark "bar", x {"type":"quantitative","bin":true} and y {"aggregate":"count"} with
    // no y type give HISTOGRAM, whereas a nominal x keeps BAR.
    if (markType == "bar" && xTypeRaw == "quantitative" && xHasBinning && yHasAggregate && (yTypeRaw == "quantitative" || yTypeRaw == null)) {
      chartType = ChartType.HISTOGRAM
    }
  }
  // Each axis resolves to at most one header column; a field that is not in the header gives an
  // empty list instead of an error.
  val xIdx = fieldIndexFromChannel(header, enc["x"])?.let { listOf(it) }.orEmpty()
  val yIdx = fieldIndexFromChannel(header, enc["y"])?.let { listOf(it) }.orEmpty()
  val xTitle = encTitle(enc, "x")
  val yTitle = encTitle(enc, "y")
  val colorTitle = encTitle(enc, "color")
  val thetaTitle = encTitle(enc, "theta")
  val facetX = fieldIndexFromChannel(header, enc["column"])?.let { listOf(it) }.orEmpty()
  val facetY = fieldIndexFromChannel(header, enc["row"])?.let { listOf(it) }.orEmpty()
  val yAgg = aggregationFromChannel(enc["y"])
  val stack = parseStack(enc, chartType)
  // An offset counts only when its key holds a non-null value, and grouped-bar mode also needs a
  // bar chart with stacking turned off.
  val hasExplicitOffset = (enc["xOffset"] != null || enc["yOffset"] != null)
  val groupBySeriesOffset = chartType == ChartType.BAR && stack == Stack.none && hasExplicitOffset
  // A disabled legend on any one of these four channels hides the legend for the whole entity.
  val showLegend = !expectLegendNone(enc, "color") && !expectLegendNone(enc, "size") && !expectLegendNone(enc, "shape") && !expectLegendNone(enc, "opacity")
  val colorField = fieldIndexFromChannel(header, enc["color"])
  val sizeField = fieldIndexFromChannel(header, enc["size"])
  val shapeField = fieldIndexFromChannel(header, enc["shape"])
  val opacityField = fieldIndexFromChannel(header, enc["opacity"]) // opacity field mapping
  val encOpacityValue = asDouble(asMap(enc["opacity"])["value"]) // channel constant takes precedence
  val markOpacity = asDouble(asMap(markObj)["opacity"]) // mark-level opacity fallback
  // Worked cases: opacity {"field":"w"} gives a null constant whatever else is set; opacity
  // {"value":0.4} with a mark opacity of 0.8 gives 0.4; with no opacity channel, the mark's 0.8 is
  // used, or null if it is absent.
  val finalOpacity = when {
    opacityField != null -> null // mapping exists; ignore constants
    encOpacityValue != null -> encOpacityValue
    else -> markOpacity
  }
  val thetaField = fieldIndexFromChannel(header, enc["theta"])
  val thetaAgg = aggregationFromChannel(enc["theta"])
  val (orderField, orderDesc) = parseOrder(header, enc)
  val textField = fieldIndexFromChannel(header, enc["text"])
  // The order channel may be a single definition or a list; only the first element is read, the
  // same as in parseOrder.
  val orderTitle = enc["order"]?.let { o -> asString(asMap(if (o is List<*>) o.firstOrNull() else o)["title"]) }
  val xType = encType(enc, "x")
  val yType = encType(enc, "y")
  val colorType = encType(enc, "color")
  // Continuous wins as soon as either axis is quantitative or temporal, so x nominal with y
  // quantitative gives Continuous; Discrete needs both typed axes to be nominal or ordinal, or one
  // typed and the other untyped.
  val scaleType = when {
    listOfNotNull(xType, yType).any { it == VegaLiteType.QUANTITATIVE || it == VegaLiteType.TEMPORAL } -> ChartScaleType.Continuous
    listOfNotNull(xType, yType).any { it == VegaLiteType.NOMINAL || it == VegaLiteType.ORDINAL } -> ChartScaleType.Discrete
    else -> ChartScaleType.Default
  }
  // Heatmap detection: categorical x and y with 'rect' mark
  val isHeatmapMark = markType == "rect"
  val xDisc = xType == VegaLiteType.NOMINAL || xType == VegaLiteType.ORDINAL
  val yDisc = yType == VegaLiteType.NOMINAL || yType == VegaLiteType.ORDINAL
  if (isHeatmapMark && xDisc && yDisc) {
    chartType = ChartType.HEATMAP
  }
  // Optional donut detection via mark.innerRadius|outerRadius (normalized to a 0..0.9 hole ratio)
  val innerRadiusPx = asDouble(asMap(markObj)["innerRadius"])
  val outerRadiusPx = asDouble(asMap(markObj)["outerRadius"])
  // Worked cases: innerRadius 50 with outerRadius 100 gives 0.5; innerRadius 50 alone gives 0.5
  // through the assumed 100 divisor; innerRadius 150 gives 1.5, clamped to 0.9. Charts that are
  // not pies get no hole even when radii are present.
  val pieHole = if (chartType == ChartType.PIE) {
    when {
      innerRadiusPx != null && outerRadiusPx != null && outerRadiusPx > 0.0 -> (innerRadiusPx / outerRadiusPx).coerceIn(0.0, 0.9)
      innerRadiusPx != null -> (innerRadiusPx / 100.0).coerceIn(0.0, 0.9) // heuristic: assume outer ~100
      else -> null
    }
  } else null
  val thetaEncPresent = enc.containsKey("theta") // presence regardless of type/aggregates
  // The definition is kept only if its field index is non-negative or it carries a real aggregate
  // or a title; otherwise theta counts as absent even though the key exists.
  val thetaDef = if (thetaEncPresent) {
    ChannelDef(thetaField ?: NULL_CHANNEL_COLUMN, aggregate = if (thetaAgg != Aggregation.none) thetaAgg else null, title = thetaTitle)
      .takeIf { (it.fieldIndex >= 0) || it.aggregate != null || it.title != null }
  } else null
  // The descending flag is returned even when the order field did not resolve, but without
  // orderDef the writer never emits it.
  val orderDef = orderField?.let { ChannelDef(fieldIndex = it, title = orderTitle) }
  return DSChartEntity(
    chartType = chartType,
    xAxisFields = xIdx,
    yAxisFields = yIdx,
    facetingXFields = facetX,
    facetingYFields = facetY,
    scaleType = scaleType,
    xTitle = xTitle,
    yTitle = yTitle,
    colorTitle = colorTitle,
    xType = xType,
    yType = yType,
    colorType = colorType,
    yAggregation = yAgg,
    stack = stack,
    groupBySeriesOffset = groupBySeriesOffset,
    showLegend = showLegend,
    colorField = colorField,
    sizeField = sizeField,
    shapeField = shapeField,
    opacityField = opacityField,
    opacity = finalOpacity,
    theta = thetaDef,
    pieHole = pieHole,
    order = orderDef,
    orderDescending = orderDesc,
    textField = textField,
  )
}

/**
 * Builds a fresh spec instead of patching vegaSpec: only $schema, description, title, mark,
 * encoding and inline data are written, so any other top-level keys are dropped. Every field index
 * in the entity must be valid for columns, or the list access throws.
 */
fun entityToVegaLite(chartData: DSChartData): JsonObject {
  // Destructuring takes the first three components in constructor order, which are entity, columns
  // and values.
  val (entity, columns, values) = chartData
  // Each row becomes a JSON object, and anyToJsonElement throws on a cell value type it does not
  // handle.
  val valuesJson = buildJsonArray {
    values.forEach { row ->
      add(
        buildJsonObject {
          row.forEach { (k, v) -> put(k, anyToJsonElement(v)) }
        }
      )
    }
  }
  // Encoding of the source spec, used to preserve stack channels, field names and offsets.
  val originalEncSpec = asMap(chartData.vegaSpec["encoding"])

  val originalYMap = asMap(originalEncSpec["y"])
  val originalXMap = asMap(originalEncSpec["x"])
  // y is checked first, so when both channels carried "stack" in the source spec, the y placement
  // is the one preserved.
  val originalStackChannel = when {
    originalYMap.containsKey("stack") -> "y"
    originalXMap.containsKey("stack") -> "x"
    else -> null
  }
  val defaultStack = defaultStackForChart(entity.chartType)
  val canStack = entity.chartType == ChartType.BAR || entity.chartType == ChartType.AREA
  // Emit channel-level "stack" whenever it was explicitly present in the source spec
  // (preserves original channel and value); otherwise only for non-default stack choices.
  val shouldEmitStack = canStack && (originalStackChannel != null || entity.stack != defaultStack)
  // For a stack setting that has no source placement, the quantitative axis is preferred, then any
  // axis with a field. Example: a vertical bar with y quantitative, entity.stack normalize and no
  // source stack gives shouldEmitStack true, and "stack":"normalize" goes on y.
  val targetStackChannel: String? = originalStackChannel ?: when {
        entity.yType == VegaLiteType.QUANTITATIVE -> "y"
        entity.xType == VegaLiteType.QUANTITATIVE -> "x"
        entity.yAxisFields.isNotEmpty() -> "y"
        entity.xAxisFields.isNotEmpty() -> "x"
        else -> null
      }
  val encodingObj = buildJsonObject {
    when (entity.chartType) {
      // Pie output writes only theta, color, order and text here; the axis, size, shape and offset
      // channels are not emitted even when the entity holds them.
      ChartType.PIE -> {
        entity.theta?.let { t ->
          put("theta", buildJsonObject {
            // A negative index means theta had no column, so only a quantitative type is written,
            // for example {"type":"quantitative","aggregate":"count"}.
            if (t.fieldIndex >= 0) {
              val c = columns[t.fieldIndex]
              put("field", vegaFieldRef(c.name))
              // The type comes from the column's own type name, lowercased, and not from whatever
              // theta type the source spec declared.
              put("type", c.type.name.lowercase())
            } else {
              put("type", "quantitative")
            }
            t.aggregate?.let { aggToVega(it)?.let { ag -> put("aggregate", ag) } }
            t.title?.let { put("title", it) }
          })
        }
        entity.colorField?.let { cIdx ->
          put("color", buildJsonObject {
            put("field", vegaFieldRef(columns[cIdx].name))
            // Pie color falls back to nominal when no type was parsed, whereas the other branches
            // omit the type in that case.
            put("type", (entity.colorType ?: VegaLiteType.NOMINAL).name.lowercase())
            entity.colorTitle?.let { put("title", it) }
          })
        }
        entity.order?.let { o ->
          put("order", buildJsonObject {
            put("field", vegaFieldRef(columns[o.fieldIndex].name))
            if (entity.orderDescending) put("sort", "descending")
            o.title?.let { put("title", it) }
          })
        }
        entity.textField?.let { tIdx ->
          put("text", buildJsonObject {
            put("field", vegaFieldRef(columns[tIdx].name))
          })
        }
      }
      // Histogram output is fixed in shape: x always gets a quantitative type with bin true and y
      // is always a count, so source bin parameters and other y aggregates are not written back.
      ChartType.HISTOGRAM -> {
        entity.xAxisFields.firstOrNull()?.let { xIdx ->
          put("x", buildJsonObject {
            put("field", vegaFieldRef(columns[xIdx].name))
            put("type", "quantitative")
            put("bin", true)
            entity.xTitle?.let { put("title", it) }
          })
        }
        put("y", buildJsonObject {
          put("aggregate", "count")
          put("type", "quantitative")
          entity.yTitle?.let { put("title", it) }
        })
        entity.colorField?.let { cIdx ->
          put("color", buildJsonObject {
            put("field", vegaFieldRef(columns[cIdx].name))
            entity.colorType?.let { put("type", it.name.lowercase()) }
            entity.colorTitle?.let { put("title", it) }
          })
        }
        entity.sizeField?.let { sIdx -> put("size", buildJsonObject { put("field", vegaFieldRef(columns[sIdx].name)) }) }
        entity.shapeField?.let { shIdx -> put("shape", buildJsonObject { put("field", vegaFieldRef(columns[shIdx].name)) }) }
      }
      else -> {
        // Always prefer explicit channel fields from the entity. Fall back to the original
        // spec only when the entity doesn't carry one.
        val xFieldName: String? = entity.xAxisFields.firstOrNull()?.let { columns[it].name }
          ?: originalFieldOf(originalEncSpec, "x")
        // x is written when any of these holds; the last clause lets a bar chart get a type
        // derived from its scale type even with no field, type or title.
        if (xFieldName != null || entity.xType != null || entity.xTitle != null || (shouldEmitStack && originalStackChannel == "x") || (entity.chartType == ChartType.BAR && xTypeFromScale(entity) != null)) {
          put("x", buildJsonObject {
            xFieldName?.let { put("field", vegaFieldRef(it)) }
            computeXTypeToEmit(entity, originalXMap, originalYMap)?.let { put("type", it) }
            entity.xTitle?.let { put("title", it) }
            // Stack goes on x only when the source had it there, or when the source had none and
            // the fallback chose x.
            if (shouldEmitStack && (originalStackChannel == "x" || (originalStackChannel == null && targetStackChannel == "x"))) {
              // Stack.none is written as JSON null, which parseStack reads back as Stack.none, so
              // a round trip keeps it.
              when (entity.stack) { Stack.none -> put("stack", JsonNull); else -> put("stack", stackToVega(entity.stack)) }
            }
          })
        }
        // When the entity has no y field, the source spec's raw field name is reused unchanged,
        // even if it never matched a header column.
        val yFieldName: String? = entity.yAxisFields.firstOrNull()?.let { columns[it].name }
          ?: originalFieldOf(originalEncSpec, "y")
        if (yFieldName != null || entity.yType != null || entity.yTitle != null || (shouldEmitStack && originalStackChannel == "y")) {
          put("y", buildJsonObject {
            yFieldName?.let { put("field", vegaFieldRef(it)) }
            entity.yType?.let { put("type", it.name.lowercase()) }
            entity.yTitle?.let { put("title", it) }
            // An aggregation of none writes no aggregate key.
            aggToVega(entity.yAggregation)?.let { put("aggregate", it) }
            if (shouldEmitStack && (originalStackChannel == "y" || (originalStackChannel == null && targetStackChannel == "y"))) {
              when (entity.stack) { Stack.none -> put("stack", JsonNull); else -> put("stack", stackToVega(entity.stack)) }
            }
          })
        }
        entity.colorField?.let { cIdx ->
          put("color", buildJsonObject {
            put("field", vegaFieldRef(columns[cIdx].name))
            entity.colorType?.let { put("type", it.name.lowercase()) }
            entity.colorTitle?.let { put("title", it) }
          })
        }
        entity.sizeField?.let { sIdx -> put("size", buildJsonObject { put("field", vegaFieldRef(columns[sIdx].name)) }) }
        entity.shapeField?.let { shIdx -> put("shape", buildJsonObject { put("field", vegaFieldRef(columns[shIdx].name)) }) }
        // Emit an offset channel for grouped bars. Use the entity's color field if present,
        // otherwise preserve whatever offset channel existed in the original spec.
        if (entity.chartType == ChartType.BAR && entity.stack == Stack.none && entity.groupBySeriesOffset) {
          // The offset runs along the category axis: with y quantitative the bars are vertical, so
          // the groups are offset along x; with neither axis quantitative, x is assumed.
          val offsetChannel = when {
            entity.yType == VegaLiteType.QUANTITATIVE -> "xOffset"
            entity.xType == VegaLiteType.QUANTITATIVE -> "yOffset"
            else -> "xOffset"
          }
          val origXOffsetDef = originalEncSpec["xOffset"]
          val origYOffsetDef = originalEncSpec["yOffset"]
          val colorIdx = entity.colorField
          if (colorIdx != null) {
            // The offset uses the color field so that bars split by the same series as their
            // colors; any offset field from the source spec is ignored in this case.
            put(offsetChannel, buildJsonObject { put("field", vegaFieldRef(columns[colorIdx].name)) })
          } else {
            // Entity has no color field — preserve whichever offset channel the original spec used.
            val preservedKey = when {
              origXOffsetDef != null -> "xOffset"
              origYOffsetDef != null -> "yOffset"
              else -> null
            }
            if (preservedKey != null) {
              val origDef = if (preservedKey == "xOffset") origXOffsetDef else origYOffsetDef
              // The source definition is copied as it stands, including any keys that the entity
              // does not model.
              put(preservedKey, anyToJsonElement(origDef))
            }
          }
        }
      }
    }
    // order channel for non-pie charts (pie emits it above)
    if (entity.chartType != ChartType.PIE && entity.order != null) {
      put("order", buildJsonObject {
        // entity.order was null-checked in the condition above, so fieldIndex is read from a
        // non-null definition here.
        put("field", vegaFieldRef(columns[entity.order.fieldIndex].name))
        if (entity.orderDescending) put("sort", "descending")
        entity.order.title?.let { put("title", it) }
      })
    }
    entity.facetingXFields.firstOrNull()?.let { colIdx ->
      put("column", buildJsonObject { put("field", vegaFieldRef(columns[colIdx].name)) })
    }
    entity.facetingYFields.firstOrNull()?.let { rowIdx ->
      put("row", buildJsonObject { put("field", vegaFieldRef(columns[rowIdx].name)) })
    }
    entity.opacityField?.let { opIdx ->
      put("opacity", buildJsonObject { put("field", vegaFieldRef(columns[opIdx].name)) })
    }
    // A constant is written only without an opacity field, mirroring the precedence in
    // vegaLiteToEntity; a parsed mark-level opacity therefore comes back as an encoding value and
    // not on the mark.
    if (entity.opacityField == null) {
      entity.opacity?.let { a -> put("opacity", buildJsonObject { put("value", a) }) }
    }
  }
  // These keys are kept only when they hold strings; a title given as an object, for instance, is
  // dropped.
  val originalSchema = chartData.vegaSpec["\$schema"] as? String
  val description = chartData.vegaSpec["description"] as? String
  val title = chartData.vegaSpec["title"] as? String
  val pieHole = entity.pieHole
  val root = buildJsonObject {
    // A source schema is kept as is; otherwise a default Vega-Lite schema URL is written.
    put("\$schema", originalSchema ?: "https://vega.github.io/schema/vega-lite/v6.json")
    description?.let { put("description", it) }
    title?.let { put("title", it) }
    if (entity.chartType == ChartType.PIE && pieHole != null) {
      // Reverses the parse with the same 100-pixel assumption, so pieHole 0.5 gives innerRadius
      // 50; no outerRadius is written.
      val innerPx = (pieHole * 100.0).coerceIn(0.0, 90.0)
      val markObj = buildJsonObject {
        put("type", entity.chartType.toVegaLiteMark())
        put("innerRadius", innerPx) // pixels for Vega-Lite mark
      }
      put("mark", markObj)
    } else {
      put("mark", entity.chartType.toVegaLiteMark())
    }
    // Empty encoding and empty data are left out instead of being written as an empty object or
    // array.
    if (encodingObj.isNotEmpty()) put("encoding", encodingObj)
    if (valuesJson.isNotEmpty()) put("data", buildJsonObject { put("values", valuesJson) })
  }
  return root
}

@TestOnly
fun vegaLiteCanonical(json: String): String {
  val root = Json.parseToJsonElement(json)
  // Keys are sorted at every depth while array order is kept, so two specs that differ only in key
  // order give the same string.
  fun canonicalize(el: JsonElement): JsonElement = when (el) {
    is JsonObject -> buildJsonObject {
      // stable sort by key
      el.entries.sortedBy { it.key }.forEach { (k, v) -> put(k, canonicalize(v)) }
    }
    is JsonArray -> buildJsonArray { el.forEach { add(canonicalize(it)) } }
    else -> el
  }
  return canonicalize(root).toString()
}

@TestOnly
fun vegaLiteRoundTripCanonical(json: String): String {
  // The round trip parses, rebuilds and then canonicalizes, so tests compare the normalised output
  // and not the input text.
  val data = vegaLiteToChartData(json)
  val out = entityToVegaLite(data).toString()
  return vegaLiteCanonical(out)
}

@TestOnly
fun entityToVegaLiteStringForTest(chartData: DSChartData): String = entityToVegaLite(chartData).toString()

// Helpers
fun convertJsonObject(json: JsonObject): Map<String, Any?> = json.entries.associate { it.key to jsonElementToAny(it.value) }

/**
 * Hands the map to the library's VegaLiteConverter without changing it.
 */
@TestOnly
fun toLetsPlotSpecForTest(spec: Map<String, Any?>): Map<String, Any?> = VegaLiteConverter.toLetsPlotSpec(spec)

/**
 * Produces only null, String, Boolean, Int, Long, Double, Map and List values, which the asMap,
 * asString and asDouble helpers below expect.
 */
private fun jsonElementToAny(el: JsonElement): Any? = when (el) {
  is JsonNull -> null
  is JsonPrimitive -> when {
    // Preserve string-ness explicitly: quoted JSON strings emit as string content.
    el.isString -> el.content
    // Boolean literal.
    else -> el.booleanOrNull ?: run {
      // Numeric literal.
      val raw = el.content
      // Worked cases: "42" gives Int 42, "3000000000" gives Long, "2.5" and "1e3" give Double, and
      // an integral literal beyond the Long range falls back to Double.
      val isIntegral = raw.none { it == '.' || it == 'e' || it == 'E' }
      if (isIntegral) el.longOrNull?.let { l -> if (l.toInt().toLong() == l) l.toInt() else l } ?: el.doubleOrNull
      else el.doubleOrNull
    }
  }
  is JsonObject -> el.entries.associate { it.key to jsonElementToAny(it.value) }
  is JsonArray -> el.map { jsonElementToAny(it) }
}

/**
 * Non-string keys are dropped, and any value that is not a map gives an empty map, so chained
 * lookups never throw.
 */
private fun asMap(obj: Any?): Map<String, Any?> = (obj as? Map<*, *>)?.mapNotNull { (k, v) -> (k as? String)?.let { it to v } }?.toMap() ?: emptyMap()
private fun asString(obj: Any?): String? = obj as? String
/**
 * Numbers and numeric strings are both accepted, so 0.4 and "0.4" both give 0.4; anything else
 * gives null.
 */
private fun asDouble(obj: Any?): Double? = (obj as? Number)?.toDouble() ?: (obj as? String)?.toDoubleOrNull()

private fun fieldIndexFromChannel(header: List<String>, ch: Any?): Int? {
  val m = asMap(ch)
  // field takes precedence over shorthand, and a value that is not a string gives no index.
  val raw = asString(m["field"] ?: m["shorthand"]) ?: return null
  // Field refs may be bracket-quoted as `['name']`; strip the wrapper so the header lookup
  // succeeds. Keep the raw string as a fallback in case the field name itself has literal brackets.
  val unquoted = BRACKETED_FIELD.matchEntire(raw)?.groupValues?.get(1)?.replace("\\'", "'") ?: raw
  // The unwrapped name is tried first and then the raw text; for example, ['a\'b'] looks up a'b. A
  // name found under neither gives null.
  return header.indexOf(unquoted).takeIf { it >= 0 } ?: header.indexOf(raw).takeIf { it >= 0 }
}

/**
 * The value is trimmed and lowercased, so " Mean " gives mean; unknown names such as "stdev", and
 * a missing aggregate, give none.
 */
private fun aggregationFromChannel(ch: Any?): Aggregation = when (asString(asMap(ch)["aggregate"])?.trim()?.lowercase()) {
  "sum" -> Aggregation.sum
  "mean", "average", "avg" -> Aggregation.mean
  "min" -> Aggregation.min
  "max" -> Aggregation.max
  "count" -> Aggregation.count
  "distinct", "nunique", "unique" -> Aggregation.distinct
  "median" -> Aggregation.median
  "" -> Aggregation.none
  else -> Aggregation.none
}

/**
 * Worked cases: y stack "normalize" gives normalize, y stack true gives zero, y stack false gives
 * none; a missing or unrecognised value defaults to zero for bar and area and to none for other
 * charts.
 */
private fun parseStack(enc: Map<String, Any?>, chartType: ChartType): Stack {
  val xMap = asMap(enc["x"])
  val yMap = asMap(enc["y"])
  val xHas = xMap.containsKey("stack")
  val yHas = yMap.containsKey("stack")
  val xRaw = xMap["stack"]
  val yRaw = yMap["stack"]
  // Vega-Lite: explicit null on a channel suppresses stacking.
  if ((yHas && yRaw == null) || (xHas && xRaw == null)) return Stack.none
  // When both channels carry a non-null stack, the y value wins.
  val raw = yRaw ?: xRaw
  if (raw is Boolean) return if (raw) Stack.zero else Stack.none
  return when (asString(raw)?.trim()?.lowercase()) {
    "none", "null" -> Stack.none
    "zero" -> Stack.zero
    "normalize" -> Stack.normalize
    "center" -> Stack.center
    else -> when (chartType) { ChartType.BAR, ChartType.AREA -> Stack.zero; else -> Stack.none }
  }
}

/**
 * Returns (null, false) when there is no order key. The sort is descending for the strings
 * "descending" or "desc", or for a map whose "order" holds one of them.
 */
private fun parseOrder(header: List<String>, enc: Map<String, Any?>): Pair<Int?, Boolean> {
  val o = enc["order"] ?: return null to false
  val orderMap = asMap(if (o is List<*>) o.firstOrNull() else o)
  val idx = fieldIndexFromChannel(header, orderMap)
  val sort = orderMap["sort"]
  val desc = when (sort) {
    is String -> sort.trim().lowercase().let { it == "descending" || it == "desc" }
    is Map<*, *> -> asString(asMap(sort)["order"])?.trim()?.lowercase()?.let { it == "descending" || it == "desc" } ?: false
    else -> false
  }
  return idx to desc
}

private fun encTitle(enc: Map<String, Any?>, ch: String): String? = asString(asMap(enc[ch])["title"])

/**
 * Returns true for "legend": null, "legend": false or "legend": {"disable": true}; a missing
 * legend or any other value leaves the legend shown.
 */
private fun expectLegendNone(enc: Map<String, Any?>, ch: String): Boolean {
  val m = asMap(enc[ch])
  if (m.containsKey("legend") && m["legend"] == null) return true
  return when (val leg = m["legend"]) {
    null -> false
    is Boolean -> !leg
    is Map<*, *> -> (asMap(leg)["disable"] == true)
    else -> false
  }
}

private fun encType(enc: Map<String, Any?>, ch: String): VegaLiteType? = toVegaLiteType(asString(asMap(enc[ch])["type"]))

/**
 * Writes the enum constant's name, so mean becomes "mean", and aliases that aggregationFromChannel
 * accepted, such as "avg", come back under that name.
 */
private fun aggToVega(a: Aggregation): String? = if (a == Aggregation.none) null else a.name

/**
 * BAR and HISTOGRAM both map to "bar", and SCATTER always writes "point", so source marks such as
 * circle, square or tick are not restored.
 */
private fun ChartType.toVegaLiteMark(): String = when (this) {
  ChartType.BAR -> "bar"
  ChartType.LINE -> "line"
  ChartType.AREA -> "area"
  ChartType.SCATTER -> "point"
  ChartType.PIE -> "arc"
  ChartType.HISTOGRAM -> "bar"
  ChartType.HEATMAP -> "rect"
}

/**
 * A JsonElement passes through untouched, and any unlisted type throws IllegalStateException
 * through error.
 */
private fun anyToJsonElement(v: Any?): JsonElement = when (v) {
  null -> JsonNull
  is Number -> JsonPrimitive(v)
  is Boolean -> JsonPrimitive(v)
  is String -> JsonPrimitive(v)
  is CharSequence -> JsonPrimitive(v.toString())
  is JsonElement -> v
  is Map<*, *> -> buildJsonObject {
    // Null keys are skipped and other keys are turned into strings with toString.
    v.forEach { (k, value) -> if (k != null) put(k.toString(), anyToJsonElement(value)) }
  }
  is Iterable<*> -> buildJsonArray { v.forEach { add(anyToJsonElement(it)) } }
  is Array<*> -> buildJsonArray { v.forEach { add(anyToJsonElement(it)) } }
  else -> error("Unsupported value type in Vega-Lite spec: ${v::class.java.name}")
}

/**
 * Returns the name unchanged, so names parsed from the bracketed form are written back without
 * brackets.
 */
private fun vegaFieldRef(raw: String): String = raw

/**
 * Matches a whole string of the form ['...'] whose inner text may contain backslash-escaped
 * quotes; group 1 holds the inner text with its escapes still in place.
 */
private val BRACKETED_FIELD = Regex("""^\['((?:\\'|[^'])*)']$""")

/** Pick the original Vega-Lite field name from a channel def map (field or shorthand). */
private fun originalFieldOf(originalEncSpec: Map<String, Any?>, channel: String): String? {
  // field takes precedence over shorthand, the same order that fieldIndexFromChannel uses.
  val ch = asMap(originalEncSpec[channel])
  return asString(ch["field"]) ?: asString(ch["shorthand"])
}

/**
 * Matches the fallback in parseStack, so a stack that equals the chart's default is not written
 * out.
 */
private fun defaultStackForChart(t: ChartType): Stack = when (t) {
  ChartType.BAR, ChartType.AREA -> Stack.zero
  else -> Stack.none
}

/**
 * "none" is also read back as Stack.none by parseStack, although the channel writers above emit
 * JSON null for it.
 */
private fun stackToVega(s: Stack): String = when (s) {
  Stack.none -> "none"
  Stack.zero -> "zero"
  Stack.normalize -> "normalize"
  Stack.center -> "center"
}

/**
 * Maps the parsed scale type back to an x type only for bar charts that have no explicit x type;
 * Default gives no type.
 */
private fun xTypeFromScale(entity: DSChartEntity): String? = when (entity.scaleType) {
  ChartScaleType.Discrete -> "nominal"
  ChartScaleType.Continuous -> "quantitative"
  ChartScaleType.Default -> null
}

/** Infer the original ChartScaleType from the source spec's X/Y channel map types. Used to avoid
 * writing synthetic x.type for bar charts whenever the original encoding already declared a type. */
private fun originalScaleType(origXMap: Map<String, Any?>, origYMap: Map<String, Any?>): ChartScaleType {
  val xTypeRaw = asString(origXMap["type"])
  val yTypeRaw = asString(origYMap["type"])
  val xType = toVegaLiteType(xTypeRaw)
  val yType = toVegaLiteType(yTypeRaw)
  // Applies the same classification as scaleType in vegaLiteToEntity, but to the raw source maps,
  // so it reflects what the source declared and not later edits to the entity.
  return when {
    listOfNotNull(xType, yType).any { it == VegaLiteType.QUANTITATIVE || it == VegaLiteType.TEMPORAL } -> ChartScaleType.Continuous
    listOfNotNull(xType, yType).any { it == VegaLiteType.NOMINAL || it == VegaLiteType.ORDINAL } -> ChartScaleType.Discrete
    else -> ChartScaleType.Default
  }
}

/** Decide what x.type should be emitted. Always emit the entity's xType when known. For bar charts
 * without an explicit entity type, only emit something if the original spec did not carry a type for
 * x (or y) — otherwise omit to avoid polluting a type-annotated spec. */
private fun computeXTypeToEmit(
  entity: DSChartEntity,
  origXMap: Map<String, Any?>,
  origYMap: Map<String, Any?>,
): String? {
  // An explicit entity x type always wins, whatever the source spec said.
  if (entity.xType != null) return entity.xType.name.lowercase()
  if (entity.chartType == ChartType.BAR) {
    // Example: a bar whose source declared x nominal is classified Discrete, so nothing is
    // emitted; a bar with untyped source axes and a Continuous entity scale gets "quantitative".
    val originalEmit = originalScaleType(origXMap, origYMap) == ChartScaleType.Default
    return if (originalEmit) xTypeFromScale(entity) else null
  }
  return null
}
