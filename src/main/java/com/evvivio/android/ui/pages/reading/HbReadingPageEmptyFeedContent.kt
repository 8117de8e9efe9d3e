/*
 * Renders the reading page's empty state as a callable object that holds the NavController it was
 * built with; invoking it draws an HbStateView whose one action button switches to the Feeds tab
 * through navigateToTab.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.runtime.Composable
import androidx.navigation.NavController

import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.nav.HbTab
import com.evvivio.android.ui.nav.navigateToTab

// Empty state when there are no unread articles; the button opens the Feeds tab.
internal class HbReadingPageEmptyFeedContent(
    private val navController: NavController,
) {
    @Composable
    operator fun invoke() {
        HbStateView(
            title = "这里还没有未读文章",
            desc = "你的订阅源暂时没有新内容。下拉可以刷新，或者去订阅页添加更多源。",
            icon = Icons.Outlined.Inbox,
            action = {
                HbBtn(
                    text = "去添加订阅源",
                    onClick = { navController.navigateToTab(HbTab.Feeds) },
                    variant = HbBtnVariant.LineSm,
                )
            },
        )
    }
}
