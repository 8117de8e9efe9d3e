/*
 * Callable that navigates the given NavController to the route named search each time it is
 * invoked.
 */
package com.evvivio.android.ui.pages.discover

import androidx.navigation.NavController

internal class NavigateToSearchAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate("search")
    }
}
