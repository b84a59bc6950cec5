package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.intellij.dataspell.charteditor.actions.ExportChartToSvgAction
import com.intellij.dataspell.charteditor.actions.ExportPngAction
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataProvider
import com.intellij.openapi.actionSystem.DefaultActionGroup
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.jewel.bridge.compose
import org.jetbrains.jewel.foundation.theme.JewelTheme

/** The footer of the options panel: the split button's main action and the actions of its menu. */
class DSChartEditorConfig(val primaryAction: AnAction?, val contextActions: ActionGroup?, val actionPlace: String)

/** The chart editor's Swing component, the context that footer actions are run in. */
val LocalSwingHost = staticCompositionLocalOf<JComponent?> { null }

/** The themed Lets-Plot spec of the chart shown. */
val CHART_EDITOR_LETSPLOT_SPEC: DataKey<Map<String, Any?>> = DataKey.create("dataspell.chart.editor.letsPlotSpec")

data class PlotThemeColors(
  val plotBg: String,
  val line: String,
  val minorLine: String,
  val text: String,
  val gridMajor: String,
  val panelBorder: String,
  val pen: String,
  val brush: String,
  val paper: String,
)

/**
 * Only callable inside a composition, since it reads the current Jewel theme.
 */
@Composable
fun editorBackground(): Color = if (JewelTheme.isDark) Color(0xFF1E1F22) else Color.White

/** The chart editor: the chart of [chartData] beside its options, with the export actions in the options' footer. */
class DSChartEditor(chartData: DSChartData) : JPanel(BorderLayout()), DataProvider {
  @Volatile
  private var letsPlotSpec: Map<String, Any?>? = null

  init {
    val config = DSChartEditorConfig(ExportPngAction(), DefaultActionGroup(ExportChartToSvgAction()), "ChartEditor")
    add(compose(true) {
      // Here this is the panel itself, so footer actions take their data context from it and can
      // reach the spec through getData.
      CompositionLocalProvider(LocalSwingHost provides this) {
        DSChartEditorContent(chartData, config) { letsPlotSpec = it }
      }
    })
  }

  /**
   * Null for any other key, and for this key until the chart has reported its first spec.
   */
  override fun getData(dataId: String): Any? = if (dataId == CHART_EDITOR_LETSPLOT_SPEC.name) letsPlotSpec else null
}

/** Holds the entity being edited; the chart is drawn from the document first and from the edited entity after each edit. */
@Composable
fun DSChartEditorContent(chartData: DSChartData, config: DSChartEditorConfig?, onLetsPlotSpecReady: (Map<String, Any?>) -> Unit) {
  // Remembered without a key, so both states are seeded from chartData once. A later chartData is
  // not picked up while this composition lives.
  var entity by remember { mutableStateOf(chartData.entity) }
  var vegaSpec by remember { mutableStateOf(chartData.vegaSpec) }
  Row(Modifier.fillMaxSize()) {
    Box(Modifier.weight(1f).fillMaxHeight()) {
      DSChart(entity, vegaSpec, onLetsPlotSpecReady)
    }
    Box(Modifier.width(300.dp).fillMaxHeight()) {
      // Each edit rebuilds the Vega-Lite spec from the edited entity with the original columns and
      // values.
      DSChartOptions(chartData.columns, entity, onChange = { edited ->
        entity = edited
        vegaSpec = convertJsonObject(entityToVegaLite(chartData.copy(entity = edited)))
      }, config)
    }
  }
}
