/*
 * Compose pieces for a chart editor's options panel: checkbox rows that flip flags on the chart
 * entity, a split-button menu built from platform actions, and the encoding-options section. Each
 * control reports changes through an updater that receives a function from the previous entity to
 * the next one, so a control changes only its own field. The encoding section builds its setters
 * once per updater and animates between layouts keyed by chart type and hint visibility.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.intellij.ide.DataManager
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.ui.icons.IconPathProvider
import javax.swing.JComponent
import org.jetbrains.jewel.bridge.icon.fromPlatformIcon
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.MenuScope
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.separator
import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

/**
 * The updater is read from a State when the box is clicked, so the callback current at click time
 * runs, not the one captured when this row was composed.
 */
@Composable
private fun firstRowCheckbox(entity: DSChartEntity, onUpdateStable: State<((DSChartEntity) -> DSChartEntity) -> Unit>) {
    val label = ChartEditorBundle.message("ds.chart.first.row.label")
    // copy keeps every other field of the previous entity, so toggling the header flag cannot
    // overwrite other pending edits.
    CheckboxRow(
        text = label,
        checked = entity.firstRowHeader,
        onCheckedChange = { checked: Boolean ->
            onUpdateStable.value { previous ->
                previous.copy(firstRowHeader = checked)
            }
        },
        modifier = Modifier.padding(start = 8.dp)
    )
}

@Composable
fun AnimatedVisibilityScope.legendOptions(entity: DSChartEntity, onUpdate: (((DSChartEntity) -> DSChartEntity) -> Unit)) {
    val label = ChartEditorBundle.message("ds.chart.legend.label")
    // Like the first-row box, this passes a transform rather than a new entity, so only showLegend
    // changes.
    CheckboxRow(
        text = label,
        checked = entity.showLegend,
        onCheckedChange = { checked: Boolean ->
            onUpdate{ previous ->
                previous.copy(showLegend = checked)
            }
        },
        modifier = Modifier.padding(start = 8.dp)
    )
}

/**
 * Menu entries are built from cfg.contextActions expanded against the component's data context at
 * cfg.actionPlace; separators become menu separators and every other action a selectable item.
 */
fun MenuScope.splitButtonMenu(component: JComponent?, cfg: DSChartEditorConfig) {
    // This context is used only to expand the group when the menu is built; clicks fetch their
    // own.
    val dataContext = DataManager.getInstance().getDataContext(component)
    // Actions are expanded each time the menu is built, so the entries follow the actions' current
    // state at cfg.actionPlace.
    val menuActions = expandActionGroup(cfg.contextActions, dataContext, cfg.actionPlace)
    menuActions.forEach { action ->
        if (action is Separator) {
            // Separators produce no item, so they never get a click handler or icon.
            separator()
            return@forEach
        }
        val icon = action.templatePresentation.icon
        // Only icons that know their resource path can be shown by Jewel
        val iconKey: IconKey? = if (icon is IconPathProvider) IntelliJIconKey.fromPlatformIcon(icon, icon.javaClass) else null
        // Items are never marked selected. On click a new data context is taken, and the event is
        // built as a popup event at cfg.actionPlace, so the action sees the state at click time.
        selectableItem(
            selected = false,
            iconKey = iconKey,
            onClick = {
                val ctx = DataManager.getInstance().getDataContext(component)
                val event = AnActionEvent.createEvent(action, ctx, null, cfg.actionPlace, ActionUiKind.POPUP, null)
                ActionUtil.performAction(action, event)
            }
        ) {
            splitButtonMenuItem(action)
        }
    }
}

@Composable
private fun splitButtonMenuItem(action: AnAction) {
    val presentation = action.templatePresentation
    // An action with no text shows an empty label instead of failing.
    Text(presentation.text ?: "")
}

@Composable
fun splitButtonPrimaryText(cfg: DSChartEditorConfig) {
    // With no primary action the button shows empty text; long text stays on one line and ends in
    // an ellipsis.
    val primaryText = cfg.primaryAction?.templateText ?: ""
    Text(primaryText, overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1)
}

@Composable
fun EncodingOptions(
    chartType: ChartType,
    xAxisFields: List<Int>,
    yAxisFields: List<Int>,
    colorField: Int?,
    onUpdate: (((DSChartEntity) -> DSChartEntity) -> Unit),
    columns: List<ItemData>,
    sizeField: Int?,
    shapeField: Int?,
    opacityField: Int?,
    opacity: Double?,
    order: ChannelDef?
) {
    // Pie charts get no encoding controls at all, and no setters are created for them.
    if (chartType != ChartType.PIE) {
        // Line and area charts use the series wording for the color channel; every other type uses
        // the plain color label.
        val colorLabel = when (chartType) {
            ChartType.LINE, ChartType.AREA -> ChartEditorBundle.message("ds.chart.color.series.label")
            else -> ChartEditorBundle.message("ds.chart.color.label")
        }
        // Hint is shown when a single-series line chart is colored by its own x field
        val colorHintVisible = chartType == ChartType.LINE && xAxisFields.size == 1 && yAxisFields.size == 1 &&
            colorField == xAxisFields.firstOrNull()
        // Each setter passes the chosen index through optionalIndex before copying it onto its
        // channel field of the previous entity.
        val onSelectColor = rememberIndexSetter(onUpdate) { index -> copy(colorField = index.optionalIndex()) }
        val onSelectSize = rememberIndexSetter(onUpdate) { index -> copy(sizeField = index.optionalIndex()) }
        val onSelectShape = rememberIndexSetter(onUpdate) { index -> copy(shapeField = index.optionalIndex()) }
        val onSelectOpacityField = rememberIndexSetter(onUpdate) { index -> copy(opacityField = index.optionalIndex()) }
        // Ordering goes through encodingOptionsSelectOrder with the updater; remembering it
        // against onUpdate keeps the same lambda until the updater changes.
        val onSelectOrder: (Int) -> Unit = remember(onUpdate) { { idx: Int -> encodingOptionsSelectOrder(onUpdate, idx) } }
        // Keying on the pair also animates a hint toggle: a line chart with x [3], y [5] shows the
        // hint with color 3 but not with color 5.
        AnimatedContent(
            targetState = chartType to colorHintVisible,
            transitionSpec = remember<AnimatedContentTransitionScope<Pair<ChartType, Boolean>>.() -> ContentTransform> {
                { encodingOptionsTransition(this) }
            },
            label = "EncodingOptionsContent"
        ) { targetState ->
            encodingOptionsFields(
                colorLabel, columns, colorField, onSelectColor, sizeField, onSelectSize, shapeField, onSelectShape,
                opacityField, onSelectOpacityField, opacity, onUpdate, order, onSelectOrder, targetState
            )
        }
    }
}
