/*
 * Builds a chart theme from the current Jewel light or dark theme and writes it into a mutable
 * plot spec map, in a form that looks like a Lets-Plot spec. applyTheme is the only public entry
 * point, and its order is fixed. First it deep-merges the built theme map into spec["theme"]. Then
 * it rewrites that theme with a legend position. Last, it may replace spec["scales"] with
 * palette-based fill and color scales. Colors travel as "#RRGGBB" strings produced by toHex.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.foundation.theme.LocalColorPalette
import org.jetbrains.jewel.foundation.theme.ThemeColorPalette

/* -----------------------------
   Colors
   ----------------------------- */

val lightPalette: List<String> = listOf(
  "#4E79A7", "#F28E2B", "#E15759", "#76B7B2", "#59A14F",
  "#EDC949", "#AF7AA1", "#FF9DA7", "#9C755F", "#BAB0AB"
)

/**
 * Used when JewelTheme.isDark is true, both for the default palette in applyPaletteRaw and for the
 * pen and brush colors in plotThemeColors.
 */
val darkPalette: List<String> = listOf(
  "#4C78A8", "#F58518", "#E45756", "#72B7B2", "#54A24B",
  "#EECA3B", "#B279A2", "#FF9DA6", "#9D755D", "#BAB0AB"
)

// Falls back to built-in gray shades when the palette has no gray for the index
private fun ThemeColorPalette.gray(darkIdx: Int, lightIdx: Int, isDark: Boolean): String =
  (if (isDark) grayOrNull(darkIdx) else grayOrNull(lightIdx))?.toHex()
  ?: (if (isDark) when (darkIdx) {
    // Reached only when grayOrNull has no entry for darkIdx; any index outside 1..14 falls to
    // Color.Black.
    1 -> Color(0xFF1E1F22) // gray-1
    2 -> Color(0xFF2B2D30) // gray-2
    3 -> Color(0xFF393B40) // gray-3
    4 -> Color(0xFF43454A) // gray-4
    5 -> Color(0xFF4E5157) // gray-5
    6 -> Color(0xFF5A5D63) // gray-6
    7 -> Color(0xFF6F737A) // gray-7
    8 -> Color(0xFF868A91) // gray-8
    9 -> Color(0xFF9DA0A8) // gray-9
    10 -> Color(0xFFB4B8BF) // gray-10
    11 -> Color(0xFFCED0D6) // gray-11
    12 -> Color(0xFFDFE1E5) // gray-12
    13 -> Color(0xFFF0F1F2) // gray-13
    14 -> Color(0xFFFFFFFF) // gray-14
    else -> Color.Black
  } else when (lightIdx) {
    // Light-theme fallback keyed on lightIdx alone; any index outside 1..14 falls to Color.White.
    1 -> Color(0xFF000000) // gray-1
    2 -> Color(0xFF27282E) // gray-2
    3 -> Color(0xFF383A42) // gray-3
    4 -> Color(0xFF494B57) // gray-4
    5 -> Color(0xFF5A5D6B) // gray-5
    6 -> Color(0xFF6C707E) // gray-6
    7 -> Color(0xFF818594) // gray-7
    8 -> Color(0xFFA8ADBD) // gray-8
    9 -> Color(0xFFC9CCD6) // gray-9
    10 -> Color(0xFFD3D5DB) // gray-10
    11 -> Color(0xFFDFE1E5) // gray-11
    12 -> Color(0xFFEBECF0) // gray-12
    13 -> Color(0xFFF7F8FA) // gray-13
    14 -> Color(0xFFFFFFFF) // gray-14
    else -> Color.White
  }).toHex()

@Composable
private fun plotThemeColors(isEditorBackground: Boolean): PlotThemeColors {
  val gc = JewelTheme.globalColors
  // The editor background is used when the chart should blend with editor content; otherwise the
  // panel background is used.
  val plotBg = if (isEditorBackground) editorBackground().toHex() else gc.panelBackground.toHex()

  val isDark = JewelTheme.isDark
  val palette = LocalColorPalette.current

  // Each color is a pair of gray indexes, the first for dark and the second for light. Line-like
  // parts share (3,9), and text and paper share (7,6). Pen and brush both use the first palette
  // entry.
  return PlotThemeColors(
    plotBg = plotBg,
    line = palette.gray(3,9, isDark),
    minorLine = palette.gray(3,9, isDark),
    text = palette.gray(7,6, isDark),
    gridMajor = palette.gray(3,9, isDark),
    panelBorder = palette.gray(3,9, isDark),
    pen = if (isDark) darkPalette[0] else lightPalette[0],
    brush = if (isDark) darkPalette[0] else lightPalette[0],
    paper = palette.gray(7,6, isDark)
  )
}

/**
 * Alpha is dropped, so an ARGB of 0x80112233 becomes "#112233".
 */
private fun Color.toHex(): String {
  val argb = this.toArgb()
  val r = (argb shr 16) and 0xFF
  val g = (argb shr 8) and 0xFF
  val b = argb and 0xFF
  return String.format("#%02X%02X%02X", r, g, b)
}

/**
 * Values from right win. Nested maps are merged key by key rather than replaced. For example,
 * merging left {a: {x:1, y:2}} with right {a: {x:3}} gives {a: {x:3, y:2}}. If either side is not
 * a map, the right value replaces the left. The top level of left is copied before the merge
 * begins.
 */
private fun deepMergeMaps(left: Map<String, Any>, right: Map<String, Any>): MutableMap<String, Any> {
  val out = left.toMutableMap()
  for ((k, rv) in right) {
    val lv = out[k]
    out[k] = if (lv is Map<*, *> && rv is Map<*, *>) {
      @Suppress("UNCHECKED_CAST")
      deepMergeMaps(lv as Map<String, Any>, rv as Map<String, Any>)
    } else rv
  }
  return out
}

/* -----------------------------
   Public: one call to rule them all
   ----------------------------- */

@Composable
fun applyTheme(
  entity: DSChartEntity,
  specForPlot: MutableMap<String, Any> /* spec to mutate */,
  legendPosition: String,
  isEditorBackground: Boolean
) {
  // Pie charts get blank axis and grid elements, because a pie has no axes.
  val themeRaw = buildRawThemeMap(entity.chartType == ChartType.PIE, isEditorBackground)
  // Runs before the legend step, which reads the merged spec["theme"] and adds legend_position to
  // it.
  deepMergeThemeInto(specForPlot, themeRaw)
  applyLegendRaw(specForPlot, entity.showLegend, legendPosition)
  applyPaletteRaw(specForPlot, chartType = entity.chartType)
}

// ===== Builders (RAW maps) =====

@Composable
private fun buildRawThemeMap(isPie: Boolean = false, isEditorBackground: Boolean): MutableMap<String, Any> {
  val c = plotThemeColors(isEditorBackground)

  val base = mutableMapOf<String, Any>(
    // «surfaces»
    "plot_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
    "panel_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
    "legend_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),

    // base text
    "plot_title" to mapOf("color" to c.text),
    "axis_text" to mapOf("color" to c.text),
    "axis_title" to mapOf("color" to c.text),
    "legend_text" to mapOf("color" to c.text),
    "legend_title" to mapOf("color" to c.text),

    // strips (facets)
    "strip_background" to mapOf("fill" to c.plotBg, "color" to "transparent"),
    "strip_text" to mapOf("color" to c.text),

    // grid & lines
    "panel_grid" to mapOf("color" to c.gridMajor),
    "panel_grid_minor" to mapOf("color" to c.minorLine),
    "axis_line" to mapOf("color" to c.line),
    "axis_ticks" to mapOf("color" to c.line),

    // geom defaults (порядок: pen → brush → paper)
    "geom" to mapOf(
      "pen" to c.pen,
      "brush" to c.brush,
      "paper" to c.paper,
    ),

    // компактные экспоненты
    "exponent_format" to listOf("pow", -11, 11)
  )

  // Because the later merge is deep, an existing user entry such as axis_text keeps its other keys
  // and gains "blank": true. It is not replaced outright.
  if (isPie) {
    val blank: Map<String, Any> = mapOf("blank" to true)
    base.putAll(
      mapOf(
        "axis_title" to blank,
        "axis_text" to blank,
        "axis_ticks" to blank,
        "axis_line" to blank,
        "panel_grid" to blank,
        "panel_grid_minor" to blank,
      )
    )
  }

  return base
}

private fun deepMergeThemeInto(spec: MutableMap<String, Any>, themeRaw: Map<String, Any>) {
  // A missing or non-map theme counts as empty, and entries with non-String keys are dropped.
  val existingTheme: Map<String, Any> = (spec["theme"] as? Map<*, *>)?.entries
    ?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }
    ?.toMap() ?: emptyMap()
  // The built theme is the right side, so its colors override the same keys already present in the
  // spec's theme.
  val merged = deepMergeMaps(existingTheme, themeRaw)
  spec["theme"] = merged
}

private fun applyLegendRaw(spec: MutableMap<String, Any>, showLegend: Boolean, legendPosition: String) {
  // A string value in guides is removed, so only theme.legend_position decides whether the legend
  // shows.
  if (spec["guides"] is String) {
    spec.remove("guides")
  }
  val existingTheme: Map<String, Any> = (spec["theme"] as? Map<*, *>)?.entries
    ?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }
    ?.toMap() ?: emptyMap()
  // Replaces theme with a new map that holds every existing entry plus legend_position. A hidden
  // legend gets "none".
  spec["theme"] = if (showLegend) existingTheme + mapOf("legend_position" to legendPosition)
  else existingTheme + mapOf("legend_position" to "none")
}

/**
 * The default palette is chosen from JewelTheme.isDark when the function is composed.
 */
@Composable
private fun applyPaletteRaw(
  spec: MutableMap<String, Any>,
  palette: List<String> = if (JewelTheme.isDark) darkPalette else lightPalette,
  chartType: ChartType
) {
  // Matching ignores case, so "Fill" and "COLOR" count as color aesthetics.
  fun isColorAes(aes: String?): Boolean = when (aes?.lowercase()) {
    "fill", "color" -> true
    else -> false
  }

  fun mappingOf(m: Any?): Map<String, Any> = (m as? Map<*, *>)?.entries
    ?.mapNotNull { (k, v) -> (k as? String)?.let { it to (v as Any) } }
    ?.toMap() ?: emptyMap()

  @Suppress("UNCHECKED_CAST")
  val existingScales: List<Map<String, Any>> =
    (spec["scales"] as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList()

  // A user-supplied fill or color scale is kept as is, and no palette scales are added. Entries in
  // scales that are not maps are dropped here.
  val hasExplicitColorScale = existingScales.any { isColorAes(it["aesthetic"] as? String) }
  if (hasExplicitColorScale) {
    spec["scales"] = existingScales
    return
  }

  // 2) Есть ли привязки к цвету в mapping/layer.mapping?
  val topMapping = mappingOf(spec["mapping"])
  @Suppress("UNCHECKED_CAST")
  val layerMappings: List<Map<String, Any>> =
    ((spec["layers"] as? List<*>)?.mapNotNull { it as? Map<String, Any> } ?: emptyList())
      .map { mappingOf(it["mapping"]) }

  // Color bindings are searched for in the top-level mapping and in each layer's mapping. The key
  // match here is exact and case-sensitive.
  val allMappings = listOf(topMapping) + layerMappings
  val hasColorMapping = allMappings.any { it.containsKey("color") || it.containsKey("fill") }

  // 3) scales без color/fill и палитровые color/fill scales на их место
  val nonColorScales = existingScales.filterNot { isColorAes(it["aesthetic"] as? String) }

  // The same palette is applied to both fill and color, so fills and outlines line up.
  val colorScales: List<Map<String, Any>> = listOf(
    mapOf("aesthetic" to "fill", "values" to palette),
    mapOf("aesthetic" to "color", "values" to palette)
  )

  // With no color binding, the palette scales only affect default geom colors.
  if (!hasColorMapping) {
    spec["scales"] = nonColorScales + colorScales
    return
  }

  // Because this when is used as an expression, it must cover every ChartType value.
  val discretePreferred = when (chartType) {
    ChartType.PIE, ChartType.BAR, ChartType.HISTOGRAM -> true
    ChartType.SCATTER, ChartType.LINE, ChartType.AREA, ChartType.HEATMAP -> false
  }

  // A bar chart that maps fill gets the palette scales. A line chart that maps color keeps its
  // existing scales, so the plot's own default scale applies.
  spec["scales"] = if (discretePreferred) nonColorScales + colorScales else existingScales
}
