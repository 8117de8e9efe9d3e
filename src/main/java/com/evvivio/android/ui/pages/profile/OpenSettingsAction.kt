/*
 * Invoking this action navigates the given NavController to the "settings" route.
 */
package com.evvivio.android.ui.pages.profile

import androidx.navigation.NavController

private class OpenSettingsAction(private val navController: NavController) : () -> Unit {
    override fun invoke() {
        navController.navigate("settings")
    }
}
