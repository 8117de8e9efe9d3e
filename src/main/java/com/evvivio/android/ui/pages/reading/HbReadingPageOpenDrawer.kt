/*
 * Opens the drawer by setting the HomeViewModel drawer flag to true when invoked.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.ui.screens.home.HomeViewModel

internal class HbReadingPageOpenDrawer(
    private val viewModel: HomeViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.setDrawerOpen(true)
    }
}
