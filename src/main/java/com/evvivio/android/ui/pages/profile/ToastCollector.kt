/*
 * Shows each string collected from a flow as a toast through the given HbToastState.
 */
package com.evvivio.android.ui.pages.profile

import com.evvivio.android.ui.design.HbToastState
import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector(private val toast: HbToastState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        toast.show(value)
    }
}
