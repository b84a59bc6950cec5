package com.intellij.dataspell.charteditor

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.Separator
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class DSChartOptionsTest {
  /**
   * JUnit Jupiter makes a new instance per test by default, so `edits` starts empty in each test.
   */
  private val data = vegaLiteToChartData(SAMPLE_BAR_CHART)
  private val edits = mutableListOf<DSChartEntity>()

  @Test
  fun `picking a chart type and toggling the legend reach onChange as the edited entity`() = runComposeUiTest {
    setContent { DSChartOptions(data.columns, data.entity, { edits += it }) }
    onNodeWithText("Bar").performClick()
    onNodeWithText("Pie").performClick()
    onNodeWithText("Show legend").performClick()
    waitForIdle()
    // The entity passed in never changes, so the legend edit starts from the original bar entity:
    // BAR comes second, not PIE.
    assertEquals(listOf(ChartType.PIE, ChartType.BAR), edits.map { it.chartType })
    assertEquals(data.entity.copy(showLegend = false), edits[1])
  }

  @Test
  fun `the pickers follow a new column list`() = runComposeUiTest {
    val columns = mutableStateOf(data.columns)
    setContent { DSChartOptions(columns.value, data.entity, { edits += it }) }
    // The names are upper-cased, so "REGION" can only come from the new list, reached by
    // recomposition after setContent.
    columns.value = data.columns.map { it.copy(name = it.name.uppercase()) }
    onNodeWithText("REGION").assertIsDisplayed()
  }

  @Test
  fun `the y aggregation list leaves distinct out and maps picks back to the aggregation`() = runComposeUiTest {
    setContent { DSChartOptions(data.columns, data.entity, { edits += it }) }
    // "none" is the current y aggregation shown on the picker; clicking it opens the list.
    onNodeWithText("none").performClick()
    // A count of zero means "distinct" appears nowhere in the tree, not just outside the popup.
    onAllNodesWithText("distinct").assertCountEquals(0)
    onNodeWithText("median").performClick()
    waitForIdle()
    assertEquals(Aggregation.median, edits.single().yAggregation)
  }

  @Test
  fun `the none entry of an optional picker clears the field`() = runComposeUiTest {
    setContent { DSChartOptions(data.columns, data.entity, { edits += it }) }
    onNodeWithText("region").performClick()
    // Matching only inside the popup picks the list entry, not a picker elsewhere that shows the
    // same text.
    onNode(hasText(ChartEditorBundle.message("ds.chart.encoding.field.none")) and hasAnyAncestor(isPopup())).performClick()
    waitForIdle()
    assertNull(edits.single().colorField)
  }

  @Test
  fun `the split button runs its primary action and the menu entry chosen`() {
    val ran = mutableListOf<String>()
    fun action(name: String) = object : AnAction(name, null, null) {
      override fun actionPerformed(e: AnActionEvent) {
        ran += "$name@${e.place}"
      }
    }
    // The third argument is the place each action sees as e.place, hence "Primary@Test" in the
    // final assert.
    val footer = DSChartEditorConfig(action("Primary"), DefaultActionGroup(action("First"), Separator.getInstance(), action("Second")), "Test")
    runComposeUiTest {
      setContent {
        // The footer gets a Swing host through LocalSwingHost; a bare JPanel is enough here.
        CompositionLocalProvider(LocalSwingHost provides JPanel()) {
          DSChartOptions(data.columns, data.entity, { edits += it }, footer)
        }
      }
      onNodeWithText("Primary").performClick()
      // Expanded CollapsibleGroup headers also show "▾", so the split button's arrow is taken as
      // the last such node.
      onAllNodesWithText("▾").onLast().performClick()
      onNodeWithText("Second").performClick()
      waitForIdle()
    }
    assertEquals(listOf("Primary@Test", "Second@Test"), ran)
  }
}
