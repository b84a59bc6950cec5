/*
 * Two stateless composables draw the chart editor's encoding controls and its pie-specific option
 * group. The current field indices and channel definitions come in as parameters. Each control
 * reports a change by passing onUpdate a function that copies a DSChartEntity with one property
 * changed. A selected field index is looked up as a position in the column list, with null
 * replaced by NULL_CHANNEL_COLUMN. When that lookup misses, getOrNull yields null and a dropdown
 * falls back to the generic menu icon. Which controls appear is decided by the chartType
 * capability flags or by comparing chartType to PIE or SCATTER.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.CheckboxRow
import org.jetbrains.jewel.ui.component.Icon
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.component.Tooltip

/**
 * Shows the color, pie ordering, scatter opacity, size, shape and opacity-field controls, each
 * only when chartType allows it, all inside one encoding group.
 */
@Composable
private fun EncodingOptions(
    chartType: ChartType,
    colorField: Int?,
    sizeField: Int?,
    shapeField: Int?,
    opacityField: Int?,
    opacity: Double?,
    order: ChannelDef?,
    xAxisFields: List<ChannelDef>,
    yAxisFields: List<ChannelDef>,
    dataColumns: List<ChannelDef>,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
) {
    OptionGroup(ChartEditorBundle.message("ds.chart.encoding")) {
        // Color
        if (chartType.supportsColor) {
            // Color candidates are the x, y and data columns minus the column already used for
            // color, deduplicated by fieldIndex so that the first occurrence wins. For example, x
            // = [0], y = [1], data = [0, 1, 2] and colorField = 2 give the candidates 0 and 1.
            val allFields = run {
                val selected = listOfNotNull(colorField)
                    .filter { it != NULL_CHANNEL_COLUMN }
                    .toSet()
                (xAxisFields + yAxisFields + dataColumns)
                    .filter { it.fieldIndex !in selected }
                    .distinctBy { it.fieldIndex }
                    .toMutableList()
            }

            // A "no field" entry is appended only while a real color column is set, so the user
            // can clear it; with nothing selected there is nothing to clear.
            if (colorField != null && colorField != NULL_CHANNEL_COLUMN) {
                allFields.add(ChannelDef.createNoFieldColumnDef())
            }

            // colorField is used directly as a position in dataColumns, so the header and the
            // selection are right only while field indices match list positions.
            val color = dataColumns.getOrNull(colorField ?: NULL_CHANNEL_COLUMN)
            FieldDropDown(
                ChartEditorBundle.message("ds.chart.options.color"),
                color?.fieldHeader ?: Icons.ChartRole.MenuFields,
                roleIcon = Icons.ChartRole.Color,
                roleIconTooltip = ChartEditorBundle.message("ds.chart.options.color"),
                fields = allFields,
                selected = color,
                onFieldChanged = { field, _ ->
                    onUpdate { entity ->
                        entity.copy(colorField = field?.fieldIndex)
                    }
                }
            )
        }
        if (chartType == ChartType.PIE) {
            Row {
                // Checked only when an order channel exists and that channel sorts descending;
                // toggling writes orderDescending on the entity rather than changing the order
                // channel itself.
                CheckboxRow(ChartEditorBundle.message("ds.chart.pie.order.desc"), order != null && !order.sortAscending) { checked ->
                    onUpdate { it.copy(orderDescending = checked) }
                }
                Tooltip(verticalGap = 5.dp, tooltip = {
                    Column {
                        Text(
                            ChartEditorBundle.message("ds.chart.pie.order.desc.tooltip.line1"),
                            style = JewelTheme.defaultTextStyle
                        )
                        Text(
                            ChartEditorBundle.message("ds.chart.pie.order.desc.tooltip.line2"),
                            style = JewelTheme.defaultTextStyle
                        )
                    }
                }, content = {
                    Icon(
                        DataspellIcons.HelpTooltip,
                        modifier = Modifier.padding(start = 5.dp).size(16.dp),
                        contentDescription = null
                    )
                })
            }
        }
        if (chartType == ChartType.SCATTER) {
            // Slider entries are parsed back to numbers when one is picked
            val opacityOptions = listOf("0.2", "0.4", "0.6", "0.8", "1.0")
            // The callback gets a position in opacityOptions, and the matching string is parsed to
            // a Double, so index 2 becomes "0.6" and then 0.6.
            NumberSlider(
                ChartEditorBundle.message("ds.chart.scatter.opacity"),
                opacity,
                opacityOptions,
                setOf(1.0),
            ) { idx ->
                val value = opacityOptions[idx].toDouble()
                onUpdate { it.copy(opacity = value) }
            }
        }
        // Size
        if (chartType.supportsSize) {
            // Unlike the color dropdown, this one lists all of dataColumns, with no exclusion and
            // no added "no field" entry; a null pick clears sizeField through field?.fieldIndex.
            FieldDropDown(
                ChartEditorBundle.message("ds.chart.options.size"),
                dataColumns.getOrNull(sizeField ?: NULL_CHANNEL_COLUMN)?.fieldHeader ?: Icons.ChartRole.MenuFields,
                roleIcon = Icons.ChartRole.Size,
                roleIconTooltip = ChartEditorBundle.message("ds.chart.options.size"),
                dataColumns,
                dataColumns.getOrNull(sizeField ?: NULL_CHANNEL_COLUMN),
                onFieldChanged = { field, _ ->
                    onUpdate { it.copy(sizeField = field?.fieldIndex) }
                }
            )
        }
        // Shape
        if (chartType.supportsShape) {
            FieldDropDown(
                ChartEditorBundle.message("ds.chart.options.shape"),
                dataColumns.getOrNull(shapeField ?: NULL_CHANNEL_COLUMN)?.fieldHeader ?: Icons.ChartRole.MenuFields,
                roleIcon = Icons.ChartRole.Shape,
                roleIconTooltip = ChartEditorBundle.message("ds.chart.options.shape"),
                dataColumns,
                dataColumns.getOrNull(shapeField ?: NULL_CHANNEL_COLUMN),
                onFieldChanged = { field, _ ->
                    onUpdate { it.copy(shapeField = field?.fieldIndex) }
                }
            )
        }

        // This binds a column to opacity by storing its index in opacityField, which is separate
        // from the constant opacity value set by the scatter slider above.
        if (chartType.supportsOpacity) {
            FieldDropDown(
                ChartEditorBundle.message("ds.chart.options.opacity"),
                dataColumns.getOrNull(opacityField ?: NULL_CHANNEL_COLUMN)?.fieldHeader ?: Icons.ChartRole.MenuFields,
                roleIcon = Icons.ChartRole.Opacity,
                roleIconTooltip = ChartEditorBundle.message("ds.chart.options.opacity"),
                dataColumns,
                dataColumns.getOrNull(opacityField ?: NULL_CHANNEL_COLUMN),
                onFieldChanged = { field, _ ->
                    onUpdate { it.copy(opacityField = field?.fieldIndex) }
                }
            )
        }
    }
}

/**
 * Holds the pie chart's category, value and order dropdowns plus the hole-size slider. Category is
 * stored as a column index in colorField, while value and order store the whole picked ChannelDef
 * in theta and order.
 */
@Composable
private fun PieOptions(
    columns: List<ChannelDef>,
    colorField: Int?,
    theta: ChannelDef?,
    order: ChannelDef?,
    orderDescending: Boolean,
    pieHole: Double?,
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit
) {
    // Created in the function body so the checkbox inside the order dropdown's tooltip content can
    // call it directly.
    val onToggleOrderDesc: (Boolean) -> Unit = { checked ->
        onUpdate { it.copy(orderDescending = checked) }
    }
    OptionGroup(ChartEditorBundle.message("ds.chart.options")) {

        FieldDropDown(
            label = ChartEditorBundle.message("ds.chart.pie.category"),
            icon = Icons.ChartRole.Category, fields = columns,
            selected = columns.getOrNull(colorField ?: NULL_CHANNEL_COLUMN),
            onFieldChanged = { channel, _ ->
                onUpdate {
                    it.copy(colorField = channel?.fieldIndex)
                }
            }
        )
        // The current value is found by using theta's fieldIndex as a position in columns, but the
        // new pick is stored as the full ChannelDef rather than as an index.
        FieldDropDown(
            label = ChartEditorBundle.message("ds.chart.pie.value"),
            icon = Icons.ChartRole.Value, fields = columns,
            selected = columns.getOrNull(theta?.fieldIndex ?: NULL_CHANNEL_COLUMN),
            onFieldChanged = { channel, _ ->
                onUpdate {
                    it.copy(theta = channel)
                }
            }
        )
        FieldDropDown(
            label = ChartEditorBundle.message("ds.chart.pie.order"),
            icon = Icons.ChartRole.Order, fields = columns,
            selected = columns.getOrNull(order?.fieldIndex ?: NULL_CHANNEL_COLUMN),
            onFieldChanged = { channel, _ ->
                onUpdate {
                    it.copy(order = channel)
                }
            },
            tooltipContent = {
                Tooltip(tooltip = {
                    Column {
                        Text(
                            ChartEditorBundle.message("ds.chart.pie.order.desc.tooltip.line1"),
                            style = JewelTheme.defaultTextStyle
                        )
                        Text(
                            ChartEditorBundle.message("ds.chart.pie.order.desc.tooltip.line2"),
                            style = JewelTheme.defaultTextStyle
                        )
                    }
                }) {
                    // This checkbox reads the orderDescending flag directly, while EncodingOptions
                    // derives its state from order.sortAscending; it is enabled only once an order
                    // channel is chosen.
                    CheckboxRow(
                        ChartEditorBundle.message("ds.chart.pie.order.desc"),
                        checked = orderDescending,
                        onCheckedChange = onToggleOrderDesc,
                        modifier = Modifier.widthIn(120.dp).padding(start = 8.dp),
                        enabled = order != null
                    )
                }
            }
        )
        // Configuration: Inner radius, add also number of levels [1..N] in details
        val percents = listOf(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9)
        NumberSlider(
            title = ChartEditorBundle.message("ds.chart.pie.hole"),
            value = pieHole,
            percents,
            setOf(0.0, 0.1)
        ) { idx ->
            val value = percents.getOrNull(idx)?.coerceIn(0.0, 0.9) ?: 0.0
            // A zero hole is stored as no hole at all
            val newHole = value.takeIf { it > 0.0 }
            onUpdate { entity ->
                entity.copy(pieHole = newHole)
            }
        }
    }
}
