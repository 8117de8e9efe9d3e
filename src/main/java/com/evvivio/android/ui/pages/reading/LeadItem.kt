/*
 * Shows the lead article through HbLeadItem with the current feed list. Tapping it marks the
 * article read by id, then navigates to the article route built from its link.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.nav.HbRoute
import com.evvivio.android.ui.screens.home.HomeViewModel

@Composable
internal fun LeadItem(
    lead: Article,
    feeds: State<List<RssFeed>>,
    viewModel: HomeViewModel,
    navController: NavController,
) {
    // Reading feeds.value inside the composable ties recomposition to feed list changes.
    HbLeadItem(lead = lead, feeds = feeds.value) {
        viewModel.markArticleAsRead(lead.id)
        navController.navigate(HbRoute.articleRoute(lead.link))
    }
}
