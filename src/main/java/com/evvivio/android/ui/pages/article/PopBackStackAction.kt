/*
 * Callback form of navController.popBackStack(), with its Boolean result discarded.
 */
package com.evvivio.android.ui.pages.article

import androidx.navigation.NavController

/** 返回上一页。 */
internal class PopBackStackAction(private val navController: NavController) : () -> Unit {
    override operator fun invoke() {
        navController.popBackStack()
    }
}
