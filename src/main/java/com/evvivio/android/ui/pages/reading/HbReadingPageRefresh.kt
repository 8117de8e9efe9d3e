/*
 * Callback that reloads the reading content by delegating to HomeViewModel.refreshContent.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.ui.screens.home.HomeViewModel

internal class HbReadingPageRefresh(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.refreshContent()
    }
}
