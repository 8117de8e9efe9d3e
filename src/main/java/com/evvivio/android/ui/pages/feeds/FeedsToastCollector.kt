package com.evvivio.android.ui.pages.feeds

import com.evvivio.android.ui.design.HbToastState

import kotlinx.coroutines.flow.FlowCollector

/**
 * Shows each collected message as a toast.
 */
internal class FeedsToastCollector(private val toast: HbToastState) : FlowCollector<String> {
    /**
     * Each emitted string goes straight to toast.show, with no filtering or dedup.
     */
    override suspend fun emit(value: String) {
        toast.show(value)
    }
}
