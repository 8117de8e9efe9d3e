/*
 * Callback that navigates to the "search" route on the held NavController.
 */
package com.evvivio.android.ui.pages.reading

import androidx.navigation.NavController

internal class HbReadingPageSearch(
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() {
        navController.navigate("search")
    }
}
