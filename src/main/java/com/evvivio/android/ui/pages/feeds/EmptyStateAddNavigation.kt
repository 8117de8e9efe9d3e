/*
 * Invoking it navigates the NavController to the "feed_add" route; it takes no arguments and
 * returns nothing.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.navigation.NavController

internal class EmptyStateAddNavigation(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate("feed_add")
    }
}
