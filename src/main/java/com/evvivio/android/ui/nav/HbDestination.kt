/*
 * Switches bottom tabs, saving and restoring each tab's back stack.
 */
package com.evvivio.android.ui.nav

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination

fun NavController.navigateToTab(tab: HbTab) {
    navigate(tab.route) {
        // Popping to the start destination keeps switches from stacking.
        popUpTo(graph.findStartDestination().id) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
