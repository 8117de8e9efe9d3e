/*
 * Opens an article. It first asks the view model to mark the article read by id, then navigates to
 * the route built from the article's link.
 */
package com.evvivio.android.ui.pages.reading

import androidx.navigation.NavController
import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.nav.HbRoute
import com.evvivio.android.ui.screens.home.HomeViewModel

internal fun openDayArticle(
    a: Article,
    viewModel: HomeViewModel,
    navController: NavController,
) {
    viewModel.markArticleAsRead(a.id)
    navController.navigate(HbRoute.articleRoute(a.link))
}
