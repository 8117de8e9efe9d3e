/*
 * Flow collector that shows each emitted string as a toast through the given toast state.
 */
package com.evvivio.android.ui.pages.account

import com.evvivio.android.ui.design.HbToastState
import kotlinx.coroutines.flow.FlowCollector

internal class ToastCollector(
    private val toast: HbToastState,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    toast.show(value)
  }
}
