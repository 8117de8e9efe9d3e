/*
 * Starts the view model's initial article load for every emitted signal and ignores the Unit
 * value.
 */
package com.evvivio.android.ui.screens.home

import kotlinx.coroutines.flow.FlowCollector

internal class InitialArticlesCollector(
    private val viewModel: HomeViewModel
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        viewModel.loadInitialArticles()
    }
}
