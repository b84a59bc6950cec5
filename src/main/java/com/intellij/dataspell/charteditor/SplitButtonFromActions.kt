/*
 * Renders the chart editor's split button and the encoding section of its settings, and decides
 * when a legend toggle applies. The split button turns a click into an IntelliJ action event built
 * from the Swing host's data context and runs the configured primary action. The encoding section
 * reads the current field choices and writes each edit back through `onUpdate` as a function that
 * copies the chart entity. Pie charts reuse the same boxes with different meanings.
 * `expandActionGroup` flattens an action group into a list for a given place.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.intellij.dataspell.charteditor.widgets.CollapsibleGroup
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import java.awt.Component
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.DefaultSplitButton
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.Text

@Composable
fun SplitButtonFromActions(cfg: DSChartEditorConfig) {
  val component = LocalSwingHost.current
  // Keyed on both `cfg` and the host, so the handler is rebuilt only when either changes. When
  // `primaryAction` is null, a click does nothing.
  val onClick = remember(cfg, component) {
    {
      val action = cfg.primaryAction
      if (action != null) {
        // The data context is looked up at click time, so the action sees the host's current state
        // rather than the state at composition.
        val dataContext = DataManager.getInstance().getDataContext(component as Component)
        // The event carries `cfg.actionPlace` and no input event, so the action runs as if invoked
        // from that place without a mouse or key event.
        val event = AnActionEvent.createEvent(action, dataContext, null, cfg.actionPlace, ActionUiKind.NONE, null)
        ActionUtil.performAction(action, event)
      }
    }
  }
  // Remembered with the same keys as the click handler, so the menu lambda is stable across
  // recompositions while the config and host stay the same.
  val menuContent: MenuScope.() -> Unit = remember(component, cfg) {
    { splitButtonMenu(component, cfg) }
  }

  DefaultSplitButton(
    onClick = onClick,
    menuContent = menuContent,
    secondaryOnClick = {},
    content = { splitButtonPrimaryText(cfg) },
  )
}

/**
 * Returns an empty list for a null group. Otherwise it returns the group's direct children for a
 * fresh presentation at `place`, in order, with no filtering or descent into nested groups.
 */
fun expandActionGroup(group: ActionGroup?, dataContext: DataContext, place: String): List<AnAction> {
  if (group == null) return emptyList()
  val event = AnActionEvent.createEvent(dataContext, Presentation(), place, ActionUiKind.NONE, null)

  // Expands the group's children for the given context
  val children = group.getChildren(event)

  return children.toList()
}

/**
 * Each combo box lists a placeholder with id "" before the data columns. Choosing it gives
 * `toIntOrNull()` null, which clears a single field or leaves an empty axis list through
 * `listOfNotNull`.
 */
@Composable
private fun EncodingOptions(
  chartType: ChartType,
  colorField: Int?,
  sizeField: Int?,
  shapeField: Int?,
  opacityField: Int?,
  opacity: Double?,
  order: ChannelDef,
  xAxisFields: List<Int>,
  yAxisFields: List<Int>,
  dataColumns: List<ItemData>,
  onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
) {
  CollapsibleGroup(ChartEditorBundle.message("ds.chart.encoding.section"), indent = 0.dp) {

    val axisPlaceholder = ChartEditorBundle.message("ds.chart.encoding.field.none")
    SelectionComboBox(
      items = listOf(SelectionItemData("", axisPlaceholder)) + dataColumns,
      selectedItemId = when (chartType) {
        // For pie charts the first x field is shown as is. For other types it is shown only when
        // it matches a column's item id, and otherwise the box shows the placeholder.
        ChartType.PIE -> xAxisFields.firstOrNull()?.toString()
        else -> xAxisFields.firstOrNull()?.takeIf { field -> field in dataColumns.map { it.itemId } }?.toString()
      }.orEmpty(),
      labelText = if (chartType == ChartType.PIE) ChartEditorBundle.message("ds.chart.encoding.field.category") else ChartEditorBundle.message("ds.chart.encoding.field.axis"),
      contentDescription = if (chartType == ChartType.PIE) "Category field" else "Axis field",
      onSelectedItemChanged = {
        onUpdate { entity -> entity.copy(xAxisFields = listOfNotNull(it.toIntOrNull())) }
      }
    )

    // Pie charts have no second axis; their y field is edited through the values box below.
    if (chartType != ChartType.PIE) {
      SelectionComboBox(
        items = listOf(SelectionItemData("", axisPlaceholder)) + dataColumns,
        selectedItemId = yAxisFields.firstOrNull()?.toString().orEmpty(),
        labelText = ChartEditorBundle.message("ds.chart.encoding.field.axis"),
        contentDescription = "Axis field",
        onSelectedItemChanged = { onUpdate { entity -> entity.copy(yAxisFields = listOfNotNull(it.toIntOrNull())) } }
      )
    }

    SelectionComboBox(
      items = listOf(SelectionItemData("", ChartEditorBundle.message("ds.chart.encoding.field.none"))) + dataColumns,
      selectedItemId = when (chartType) {
        // For a pie chart this box shows the values field, read from the first y field and hidden
        // when it equals the category field; a change is written back to the y field.
        ChartType.PIE -> {
          val defaultValue = xAxisFields.firstOrNull()
          // With x = [1] and y = [1], the box shows the placeholder. With y = [4], it shows "4".
          yAxisFields.firstOrNull()?.takeIf { yAxisField -> yAxisField != defaultValue }?.toString()
        }
        else -> colorField?.toString()
      }.orEmpty(),
      labelText = ChartEditorBundle.message(
        if (chartType == ChartType.PIE) "ds.chart.encoding.field.values" else "ds.chart.encoding.field.color"
      ),
      contentDescription = if (chartType == ChartType.PIE) "Values field" else "Color field",
      onSelectedItemChanged = {
        onUpdate { entity ->
          if (chartType == ChartType.PIE) entity.copy(yAxisFields = listOfNotNull(it.toIntOrNull()))
          else entity.copy(colorField = it.toIntOrNull())
        }
      }
    )

    // Pie charts get a radial order editor in place of the size, shape and opacity controls.
    if (chartType == ChartType.PIE) {
      chartChannelOrderEditor(ChartChannel.RADIAL, order, onUpdate)
    }
    else {
      SelectionComboBox(
        items = listOf(SelectionItemData("", ChartEditorBundle.message("ds.chart.encoding.field.none"))) + dataColumns,
        selectedItemId = sizeField?.toString().orEmpty(),
        labelText = ChartEditorBundle.message("ds.chart.encoding.field.size"),
        contentDescription = "Size field",
        onSelectedItemChanged = { onUpdate { entity -> entity.copy(sizeField = it.toIntOrNull()) } }
      )

      SelectionComboBox(
        items = listOf(SelectionItemData("", ChartEditorBundle.message("ds.chart.encoding.field.none"))) + dataColumns,
        selectedItemId = shapeField?.toString().orEmpty(),
        labelText = ChartEditorBundle.message("ds.chart.encoding.field.shape"),
        contentDescription = "Shape field",
        onSelectedItemChanged = { onUpdate { entity -> entity.copy(shapeField = it.toIntOrNull()) } }
      )

      SelectionComboBox(
        items = listOf(SelectionItemData("", ChartEditorBundle.message("ds.chart.encoding.field.none"))) + dataColumns,
        selectedItemId = opacityField?.toString().orEmpty(),
        labelText = ChartEditorBundle.message("ds.chart.encoding.field.opacity"),
        contentDescription = "Opacity field",
        onSelectedItemChanged = { onUpdate { entity -> entity.copy(opacityField = it.toIntOrNull()) } }
      )

      // A constant opacity is editable only when no field drives opacity. A null opacity is shown
      // as 1.0.
      if (opacityField == null) {
        NumberTextField(
          value = opacity ?: 1.0,
          onValueChanged = { onUpdate { entity -> entity.copy(opacity = it) } },
          label = { Text("Opacity") },
          textStyle = JewelTheme.defaultTextStyle,
          modifier = Modifier.width(100.dp)
        )
      }
    }
  }
}

/**
 * Pie charts need a colour field for a legend. Other types also qualify with several y fields: y =
 * [2, 3] and no colour gives true.
 */
fun DSChartEntity.isShowLegendVisible(): Boolean = when (chartType) {
  ChartType.PIE -> colorField != null
  else -> colorField != null || yAxisFields.size > 1
}
