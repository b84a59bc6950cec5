/*
 * Chart-editor helpers that turn an index setter into an entity-update callback and track options
 * focus in a shared MutableState, so the first input takes focus only when the options don't
 * already hold it.
 */
package com.intellij.dataspell.charteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState

// Negative indices mean "no selection" and map to null.
fun Int.optionalIndex(): Int? = if (this >= 0) this else null

/**
 * The returned lambda is rebuilt only when onUpdate changes; apply is not a remember key, so a new
 * apply with the same onUpdate keeps the earlier one.
 */
@Composable
fun rememberIndexSetter(
    onUpdate: ((DSChartEntity) -> DSChartEntity) -> Unit,
    apply: DSChartEntity.(Int) -> DSChartEntity,
): (Int) -> Unit =
    remember(onUpdate) {
        { value: Int -> onUpdate { apply(it, value) } }
    }

private fun getOptionsHasFocus(optionsHasFocusState: MutableState<Boolean>): Boolean =
    optionsHasFocusState.value

private fun setOptionsHasFocus(optionsHasFocusState: MutableState<Boolean>, value: Boolean) {
    optionsHasFocusState.value = value
}

private fun FocusProperties.disallowFocus() {
    canFocus = false
}

private fun onOptionsFocusChanged(optionsHasFocusState: MutableState<Boolean>, state: FocusState) {
    // Any of the three flags counts, so focus held by a child (hasFocus) or captured focus also
    // marks the options as focused.
    setOptionsHasFocus(optionsHasFocusState, state.hasFocus || state.isFocused || state.isCaptured)
}

private fun requestFirstInputFocus(
    firstInputFocusRequester: FocusRequester,
    optionsHasFocusState: MutableState<Boolean>,
) {
    // Skipping the request when the options hold focus keeps focus from being pulled away from
    // them.
    if (!getOptionsHasFocus(optionsHasFocusState)) {
        firstInputFocusRequester.requestFocus()
    }
}
