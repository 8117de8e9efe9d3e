/*
 * Callable that hands the current set of selected interest names to onNext when invoked.
 */
package com.evvivio.android.ui.pages.onboarding

import androidx.compose.runtime.MutableState

internal class HbInterestsPageOnNext(
    private val onNext: (Set<String>) -> Unit,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        onNext(selected.value)
    }
}
