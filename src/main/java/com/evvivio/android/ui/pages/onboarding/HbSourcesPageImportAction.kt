/*
 * Callable that keeps only the feeds from the full list whose URL is in the current selection and
 * passes them, in list order, to importFeeds.
 */
package com.evvivio.android.ui.pages.onboarding

import androidx.compose.runtime.MutableState
import com.evvivio.android.data.repository.RssRepository

internal class HbSourcesPageImportAction(
    private val viewModel: HbOnboardingViewModel,
    private val allFeeds: List<RssRepository.FeedInfo>,
    private val selectedUrls: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke() {
        val picked = allFeeds.filter { it.feedUrl in selectedUrls.value }
        viewModel.importFeeds(picked)
    }
}
