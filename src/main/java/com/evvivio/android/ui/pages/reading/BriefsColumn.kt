/*
 * Renders the brief articles stacked top to bottom on the paper background, then a horizontal
 * rule. Each row receives the current feed list and, when tapped, marks its article read and then
 * navigates to the article route built from its link.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.nav.HbRoute
import com.evvivio.android.ui.screens.home.HomeViewModel

@Composable
internal fun BriefsColumn(
    briefs: List<Article>,
    showImages: Boolean,
    feeds: State<List<RssFeed>>,
    viewModel: HomeViewModel,
    navController: NavController,
) {
    Column(
        modifier = Modifier.background(Hb.colors.paper),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // isLast is true only for the final element; an empty list renders no rows, but the rule
        // still appears.
        briefs.forEachIndexed { idx, a ->
            HbBriefItem(article = a, feeds = feeds.value, showImages = showImages, isLast = idx == briefs.lastIndex) {
                // The read mark is requested before navigating away.
                viewModel.markArticleAsRead(a.id)
                navController.navigate(HbRoute.articleRoute(a.link))
            }
        }
    }
    // HbRule sits outside the Column, so it is emitted as a sibling after it rather than on the
    // paper background.
    HbRule()
}
