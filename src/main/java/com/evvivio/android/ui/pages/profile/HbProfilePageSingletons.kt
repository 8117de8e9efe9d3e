/*
 * Supplies the profile page's top bar title as one shared composable lambda.
 */
package com.evvivio.android.ui.pages.profile

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbAppBarTitle

/** 个人页顶栏标题 */
object HbProfilePageSingletons {
    /**
     * Built once with the object, so each read returns the same instance.
     */
    internal val appBarTitle: @Composable RowScope.() -> Unit = {
        HbAppBarTitle("我的")
    }
}
