/*
 * Maps each route string to the page composable that draws it, starting on the Reading tab. The
 * four tab pages and the pages that navigate onward receive the controller itself, while pages
 * that only close receive an onBack lambda that pops the back stack. The article route declares
 * six string arguments and passes the entry's argument bundle to HbRoute.articleSeed, which builds
 * the seed the article page loads from.
 */
package com.evvivio.android.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import androidx.navigation.NavType
import com.evvivio.android.ui.pages.account.HbAccountSecurityPage
import com.evvivio.android.ui.pages.article.HbArticlePage
import com.evvivio.android.ui.pages.discover.HbDiscoverPage
import com.evvivio.android.ui.pages.favorites.HbFavoritesPage
import com.evvivio.android.ui.pages.feedadd.HbFeedAddPage
import com.evvivio.android.ui.pages.feeds.HbFeedsPage
import com.evvivio.android.ui.pages.legal.HbLegalPage
import com.evvivio.android.ui.pages.membership.HbMembershipPage
import com.evvivio.android.ui.pages.profile.HbEditProfilePage
import com.evvivio.android.ui.pages.profile.HbProfilePage
import com.evvivio.android.ui.pages.reading.HbReadingPage
import com.evvivio.android.ui.pages.search.HbSearchPage
import com.evvivio.android.ui.pages.settings.HbSettingsPage

/**
 * 应用导航图：底部 Tab 与各全屏路由。
 */
@Composable
fun HbNavHost(nav: NavHostController, modifier: Modifier = Modifier) {
    // The Reading tab route is the start destination, so it sits at the bottom of the back stack
    // when the host first composes.
    NavHost(navController = nav, startDestination = HbTab.Reading.route, modifier = modifier) {
        composable(HbTab.Reading.route) { HbReadingPage(nav) }
        composable(HbTab.Profile.route) { HbProfilePage(nav) }
        composable(HbTab.Discover.route) { HbDiscoverPage(nav) }
        composable(HbTab.Feeds.route) { HbFeedsPage(nav) }
        // These pages get no controller, so they cannot navigate anywhere else; popBackStack
        // returns to whichever page opened them.
        composable(HbRoute.EDIT_PROFILE) { HbEditProfilePage(onBack = { nav.popBackStack() }) }
        composable(HbRoute.ACCOUNT_SECURITY) { HbAccountSecurityPage(onBack = { nav.popBackStack() }) }
        composable(HbRoute.MEMBERSHIP) { HbMembershipPage(onBack = { nav.popBackStack() }) }
        composable(HbRoute.FEED_ADD) { HbFeedAddPage(nav) }
        composable(HbRoute.FAVORITES) { HbFavoritesPage(nav) }
        composable(HbRoute.LEGAL) { HbLegalPage(onBack = { nav.popBackStack() }) }
        composable(HbRoute.SEARCH) { HbSearchPage(nav) }
        composable(HbRoute.SETTINGS) { HbSettingsPage(onBack = { nav.popBackStack() }) }
        // The names in ARTICLE_PATTERN must match these six keys; because each has an empty-string
        // default, an argument left out of the route is read as "" rather than missing.
        composable(
            HbRoute.ARTICLE_PATTERN,
            arguments = listOf("link", "title", "source", "logo", "image", "time").map {
                navArgument(it) { type = NavType.StringType; defaultValue = "" }
            },
        ) { entry -> HbArticlePage(nav, HbRoute.articleSeed(entry.arguments)) }
    }
}
