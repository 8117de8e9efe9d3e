/*
 * Callable that forwards to refresh, which reloads either page 1 or the categories.
 */
package com.evvivio.android.ui.pages.discover

internal class RefreshAction(private val viewModel: HbDiscoverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refresh()
    }
}
