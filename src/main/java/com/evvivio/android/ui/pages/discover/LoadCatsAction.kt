/*
 * Callable that reloads the categories via loadCats with its default arguments.
 */
package com.evvivio.android.ui.pages.discover

internal class LoadCatsAction(private val viewModel: HbDiscoverViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.loadCats()
    }
}
