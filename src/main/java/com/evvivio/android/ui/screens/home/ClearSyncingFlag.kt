/*
 * Resets the view model's syncing flag so refreshContent may start another sync.
 */
package com.evvivio.android.ui.screens.home

class ClearSyncingFlag(
    private val model: HomeViewModel
) {
    operator fun invoke() {
        model._isSyncingFeeds.value = false
    }
}
