/*
 * Callback that, when invoked, navigates the held NavController to the "feed_add" route.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.navigation.NavController

/**
 * 添加订阅导航回调
 */
internal class AddFeedNavigation(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate("feed_add")
    }
}
