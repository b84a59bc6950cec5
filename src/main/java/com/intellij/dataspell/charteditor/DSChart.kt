/*
 * Renders a chart entity as Compose UI. If the entity's field choices leave the chart incomplete,
 * a localized hint is shown instead. Otherwise the Vega-Lite spec is converted to a Lets-Plot
 * spec, deep-copied, themed, given a donut hole for pie charts and drawn with PlotPanelRaw. The
 * conversion is remembered per spec, so each recomposition only reruns the copy and the in-place
 * theme and hole edits, which never touch the cached map. A failed conversion or an empty spec
 * shows a generic error text, and DSChartPanel wraps the same composable in a Swing component.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import com.intellij.openapi.diagnostic.Logger

import java.lang.invoke.MethodHandles
import java.util.Locale

import javax.swing.JComponent

import org.jetbrains.jewel.bridge.compose
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.letsPlot.compose.PlotPanelRaw
import org.jetbrains.letsPlot.vegalite.VegaLiteConverter

private val logger = Logger.getInstance(MethodHandles.lookup().lookupClass())
private const val DEBUG = false

/**
 * Swing entry point: passes the caller's legend position and isEditorBackground = false, with no
 * outer background or padding.
 */
fun DSChartPanel(
  entity: DSChartEntity,
  vegaSpec: Map<String, Any?>,
  legendPosition: LegendPosition = LegendPosition.right,
): JComponent = compose(true) { DSChart(Modifier, entity, vegaSpec, legendPosition, isEditorBackground = false) }

/**
 * Editor variant: adds the editor background and 16 dp padding, puts the legend at the bottom and
 * leaves isEditorBackground at its default of true.
 */
@Composable
fun DSChart(
  entity: DSChartEntity,
  vegaSpec: Map<String, Any?>,
  onLetsPlotSpecReady: ((Map<String, Any?>) -> Unit)? = null,
) = DSChart(
  Modifier
    .background(editorBackground())
    .padding(16.dp),
  entity,
  vegaSpec,
  LegendPosition.bottom,
  onLetsPlotSpecReady = onLetsPlotSpecReady)

@Composable
fun DSChart(
  modifier: Modifier,
  entity: DSChartEntity,
  vegaSpec: Map<String, Any?>,
  legendPosition: LegendPosition,
  isEditorBackground: Boolean = true,
  onLetsPlotSpecReady: ((Map<String, Any?>) -> Unit)? = null,
) {
  // Both clips keep the plot from drawing outside this box.
  Box(modifier = modifier.fillMaxSize().clipToBounds().graphicsLayer(clip = true), contentAlignment = Alignment.Center) {
    // An empty-state hint takes precedence over any spec; the return ends the composable after
    // drawing it.
    emptyStateMessage(entity)?.let {
      Box(modifier = Modifier.matchParentSize().background(editorBackground()), contentAlignment = Alignment.Center) {
        Text(it)
      }
      return
    }

    if (vegaSpec.isNotEmpty()) {
      val baseSpecOrNull: Map<String, Any?>? =
        remember(vegaSpec) {
          try {
            VegaLiteConverter.toLetsPlotSpec(vegaSpec)
          }
          catch (e: IllegalStateException) {
            logger.error("Failed to convert Vega spec to LetsPlot spec \n$vegaSpec", e)
            null
          }
        }

      if (baseSpecOrNull == null) {
        Box(modifier = Modifier.matchParentSize().background(editorBackground()), contentAlignment = Alignment.Center) {
          Text(ChartEditorBundle.message("ds.chart.error.generic"))
        }
        return
      }

      // The copy is needed because applyTheme and applyDonutHoleRaw write into the map; editing
      // the remembered result would pile edits onto the cached spec across recompositions.
      val specForPlot: MutableMap<String, Any?> = deepCloneSpec(baseSpecOrNull)
      applyTheme(entity, specForPlot as MutableMap<String, Any>, legendPosition.name, isEditorBackground = isEditorBackground)

      if (entity.chartType == ChartType.PIE) {
        applyDonutHoleRaw(specForPlot, entity.pieHole)
      }

      // The callback receives the same final map instance that the plot draws.
      onLetsPlotSpecReady?.invoke(specForPlot)

      // Remembered without keys, so the same lambda instance is passed on every recomposition.
      val onMessages = remember {
        { msgs: List<String> ->
          msgs.forEach { logger.info(it) }
        }
      }
      PlotPanelRaw(
        specForPlot,
        false,
        Modifier.matchParentSize(),
        TextStyle(color = Color(0xFF700000)),
        Modifier.padding(16.dp),
        onMessages)
    }
    else {
      Box(modifier = Modifier.matchParentSize().background(editorBackground()), contentAlignment = Alignment.Center) {
        Text(ChartEditorBundle.message("ds.chart.error.generic"))
      }
    }
  }
}

/**
 * Recursively rebuilds nested maps and lists as mutable copies; map keys are cast to String, so a
 * non-String key throws ClassCastException, and leaf values are shared.
 */
private fun deepCloneSpec(spec: Map<String, Any?>): MutableMap<String, Any?> {
  fun cloneAny(v: Any?): Any? =
    when (v) {
      null -> null
      is Map<*, *> -> v.entries.associate { it.key as String to cloneAny(it.value) }.toMutableMap()
      is List<*> -> v.map { cloneAny(it) }.toMutableList()
      else -> v // numbers/strings/booleans are fine
    }

  @Suppress("UNCHECKED_CAST")
  return cloneAny(spec) as MutableMap<String, Any?>
}

private fun applyDonutHoleRaw(spec: MutableMap<String, Any?>, hole: Double?) {
  if (hole == null) {
    return
  }

  // For example, 1.2 becomes 0.9 and -0.1 becomes 0.0; size and size_unit are filled only when
  // absent, so values set earlier are kept.
  val clamped: Double = hole.coerceIn(0.0, 0.9)

  updatePieLayers(spec) { layer ->
    layer["hole"] = clamped
    if (layer["size"] == null) {
      layer["size"] = 0.75
    }
    if (layer["size_unit"] == null) {
      layer["size_unit"] = "y"
    }
  }
}

/**
 * Applies the callback to each layer whose geom, lowercased, is pie or arc; list entries that are
 * not maps are dropped, and layers without a String geom are skipped.
 */
private fun updatePieLayers(spec: MutableMap<String, Any?>, updateLayerProperties: (MutableMap<String, Any?>) -> Unit) {
  // A mutable list keeps the same layer maps in a new list, while a read-only list gets copied
  // maps, so edits reach the spec only through the write-back below.
  val layers: MutableList<MutableMap<String, Any?>> =
    when (val layersAny = spec["layers"]) {
      is MutableList<*> ->
        layersAny.mapNotNull {
          @Suppress("UNCHECKED_CAST")
          (it as? MutableMap<String, Any?>)
        }.toMutableList()

      is List<*> ->
        layersAny.mapNotNull {
          @Suppress("UNCHECKED_CAST")
          ((it as? Map<String, Any?>)?.toMutableMap())
        }.toMutableList()

      else -> mutableListOf()
    }

  if (layers.isEmpty()) {
    return
  }

  var modified = false
  layers.forEach {
    val geom: String = (it["geom"] as? String)?.lowercase(Locale.ROOT) ?: return@forEach
    if (geom == "pie" || geom == "arc") {
      updateLayerProperties(it)
      modified = true
    }
  }

  // Written back only when a pie or arc layer changed; otherwise the original layers entry stays
  // as it was.
  if (modified) {
    spec["layers"] = layers
  }
}

/**
 * Returns null when the chart can be drawn. A pie chart needs theta and then colorField, checked
 * in that order, and a histogram needs only x fields. Other types need x fields plus either y
 * fields or any aggregation other than none.
 */
fun emptyStateMessage(entity: DSChartEntity): String? =
  when (entity.chartType) {
    ChartType.PIE -> when {
      entity.theta == null -> ChartEditorBundle.message("ds.chart.pie.angle.empty")
      entity.colorField == null -> ChartEditorBundle.message("ds.chart.pie.color.empty")
      else -> null
    }
    ChartType.HISTOGRAM -> if (entity.xAxisFields.isEmpty())
      ChartEditorBundle.message("ds.chart.empty.choose.x") else null
    else -> {
      val hasX = entity.xAxisFields.isNotEmpty()
      val hasY = entity.yAxisFields.isNotEmpty() || entity.yAggregation != Aggregation.none
      when {
        hasX && hasY -> null
        !hasX && !hasY -> ChartEditorBundle.message("ds.chart.empty.choose.x.and.y")
        !hasX -> ChartEditorBundle.message("ds.chart.empty.choose.x")
        else -> ChartEditorBundle.message("ds.chart.empty.choose.y")
      }
    }
  }
