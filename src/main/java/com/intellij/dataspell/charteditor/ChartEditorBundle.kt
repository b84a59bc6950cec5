package com.intellij.dataspell.charteditor

import java.text.MessageFormat
import java.util.ResourceBundle

object ChartEditorBundle {
  private val bundle = ResourceBundle.getBundle("messages.ChartEditorBundle")

  /**
   * Params fill MessageFormat placeholders such as {0}. An unknown key throws
   * MissingResourceException.
   */
  fun message(key: String, vararg params: Any?): String = MessageFormat.format(bundle.getString(key), *params)
}
