package com.intellij.dataspell.charteditor

import org.jetbrains.jewel.ui.icon.IconKey
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

internal fun chartIcon(name: String): IconKey = IntelliJIconKey("icons/$name.png", ChartEditorBundle::class.java)

fun vegaLiteTypeIcon(type: VegaLiteType): IconKey = chartIcon("columnType/${type.name.lowercase()}")

object Icons {
  object ChartRole {
    val MenuFields = chartIcon("chartRole/menuFields")
    val Color = chartIcon("chartRole/color")
    val Size = chartIcon("chartRole/size")
    val Shape = chartIcon("chartRole/shape")
    val Opacity = chartIcon("chartRole/opacity")
    val Category = chartIcon("chartRole/category")
    val Value = chartIcon("chartRole/value")
    val Order = chartIcon("chartRole/order")
  }
}

object DataspellIcons {
  val HelpTooltip = chartIcon("helpTooltip")
}
