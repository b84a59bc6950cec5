// Stand-in for Jewel (not served here): the scroll state of a selectable list.
package org.jetbrains.jewel.foundation.lazy

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

/**
 * Keeps only scroll state in this stub; Jewel's state also tracks the selected keys.
 */
class SelectableLazyListState(val lazyListState: LazyListState)

@Composable
fun rememberSelectableLazyListState(): SelectableLazyListState = remember { SelectableLazyListState(LazyListState()) }
