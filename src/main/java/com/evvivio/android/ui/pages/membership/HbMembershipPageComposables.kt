/*
 * Supplies the membership page's app bar title as a reusable composable lambda in RowScope.
 */
package com.evvivio.android.ui.pages.membership

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbAppBarTitle

internal object HbMembershipPageComposables {
    val appBarTitle: @Composable RowScope.() -> Unit =
        {
            HbAppBarTitle("会员与 AI 额度")
        }
}
