/*
 * A callback that writes the chosen read filter into shared mutable Compose state, so composables
 * reading that state recompose.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.MutableState

internal class SetReadFilterAction(
  private val readFilterState: MutableState<HbReadFilter>,
) : (HbReadFilter) -> Unit { override fun invoke(filter: HbReadFilter) { readFilterState.value = filter } }
