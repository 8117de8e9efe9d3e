/*
 * Calls loadCats with its default arguments, the same call LoadCatsAction makes.
 */
package com.evvivio.android.ui.pages.discover

internal class LoadCatsRetryAction(private val viewModel: HbDiscoverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadCats()
    }
}
