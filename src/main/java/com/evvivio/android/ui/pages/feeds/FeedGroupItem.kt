/*
 * Renders a group header in a lazy list: it sums the group's unread counts and builds a
 * CollapseToggle, then hands both to HbGroupHead with the name and flag.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.remember

import com.evvivio.android.data.model.RssFeed

/**
 * Lazy item: 分组头
 */
internal class FeedGroupItem(
    private val group: String,
    private val list: List<RssFeed>,
    private val isCollapsed: Boolean,
    private val collapsed: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Boolean>,
) {
    @androidx.compose.runtime.Composable
    fun LazyItemScope.Content() {
        val unread = list.sumOf { it.unreadCount }
        // Keyed on group and isCollapsed, so a new toggle is built each time the flag flips; an
        // old one would keep writing the stale inverse.
        val toggle = remember(group, isCollapsed) { CollapseToggle(collapsed, group, isCollapsed) }
        HbGroupHead(
            group,
            unread,
            isCollapsed,
            toggle,
        )
    }
}
