/*
 * Builds the subscriptions page from the view model's feed list, grouped by category with each
 * group foldable. Two pieces of page state drive it. The collapsed map decides which feed rows the
 * lazy list emits. The selected feed, whose state each row's click action receives, both opens the
 * action sheet and supplies the feed those actions work on. View model messages go to a toast host
 * laid over the page, and with no feeds an empty state with an add button replaces the list.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.outlined.RssFeed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evvivio.android.data.local.feedLogoModel
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAppBarTitle
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSheet
import com.evvivio.android.ui.design.HbSheetItem
import com.evvivio.android.ui.design.HbSourceLogo
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast

/** Group name of feeds without a category. */
private const val UNGROUPED = "未分组"

/**
 * 订阅页：概要行、按分组（可折叠）列出订阅源及未读数；点一行打开它的操作面板
 * （重新抓取、全部标为已读、重命名、移动分组、删除源）。右上角与空状态进入添加订阅。
 */
@Composable
fun HbFeedsPage(
    navController: NavController,
    viewModel: HbFeedsViewModel = hiltViewModel(),
) {
    // Until the LiveData delivers its first value this is an empty list, so the empty state below
    // shows in the meantime.
    val feeds = viewModel.feeds.observeAsState(emptyList())
    // Keyed by group name, and a missing entry means expanded. It uses remember, not
    // rememberSaveable, so folds survive recomposition but not recreation of the page.
    val collapsed = remember { mutableStateMapOf<String, Boolean>() }
    // Non-null while the action sheet is open; null closes it.
    val selected = remember { mutableStateOf<RssFeed?>(null) }
    val toast = rememberHbToast()

    // Keyed on the view model, so collection starts once and restarts only if a different view
    // model instance arrives.
    LaunchedEffect(viewModel) { viewModel.message.collect(FeedsToastCollector(toast)) }

    val list = feeds.value
    // Null or blank categories fall into UNGROUPED, so a category of "  " and a missing one share
    // the 未分组 group, as does a category literally named 未分组. groupBy keeps the order in which each
    // group first appears in the list.
    val groups = remember(list) { list.groupBy { it.category?.ifBlank { null } ?: UNGROUPED } }
    // Recomputed on every composition, unlike groups, which is remembered per list instance.
    val unreadTotal = list.sumOf { it.unreadCount }
    // A feed whose last fetch or parse failed needs attention.
    val needAttention = list.count { !it.lastError.isNullOrBlank() }

    // A Box rather than a plain Column so the toast host can be aligned over the content.
    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            HbAppBar(
                title = { HbAppBarTitle("订阅") },
                trailing = {
                    HbIconBtn(Icons.Default.Add, "添加订阅", onClick = remember(navController) { AddFeedNavigation(navController) })
                },
            )
            // Also true before the first LiveData value arrives.
            if (list.isEmpty()) {
                Box(Modifier.fillMaxSize().padding(top = 30.dp)) {
                    HbStateView(
                        title = "还没有订阅源",
                        desc = "粘贴 RSS 地址，或从推荐源里挑几个。",
                        icon = Icons.Outlined.RssFeed,
                    ) {
                        HbBtn(
                            "添加订阅",
                            variant = HbBtnVariant.LineSm,
                            onClick = remember(navController) { EmptyStateAddNavigation(navController) },
                        )
                    }
                }
            } else {
                // Item keys are "summary", "group:<name>" and the key FeedIdSelector gives each
                // feed. The prefix keeps a group named "summary" from clashing with the summary
                // item.
                LazyColumn(Modifier.fillMaxSize()) {
                    item(key = "summary") {
                        with(FeedsSummaryItem(unreadTotal, needAttention, feeds)) { Content() }
                    }
                    // The collapsed map is read here, inside the list's content block, so toggling
                    // a group rebuilds the items.
                    groups.forEach { (group, groupFeeds) ->
                        val isCollapsed = collapsed[group] == true
                        item(key = "group:$group") {
                            // Gets the shared collapsed map, not just the flag, so the head can
                            // change its own group's entry.
                            with(FeedGroupItem(group, groupFeeds, isCollapsed, collapsed)) { Content() }
                        }
                        // A collapsed group still emits its head, only its feed rows are left out.
                        if (!isCollapsed) {
                            // The click action is remembered per feed, so an unchanged feed keeps
                            // the same action instance across recompositions.
                            items(groupFeeds, key = FeedIdSelector) { feed ->
                                FeedRow(feed, onClick = remember(feed) { SelectFeedAction(feed, selected) })
                            }
                        }
                    }
                }
            }
        }
        // Placed after the Column, so it draws on top of the list.
        HbToastHost(toast, Modifier.align(Alignment.BottomCenter))
    }

    // Read once into a local, so the sheet's content and title use the same feed.
    val feed = selected.value
    HbSheet(open = feed != null, onDismiss = { selected.value = null }, title = feed?.title) {
        // The sheet's content can still be composed while it is closed. Returning early keeps feed
        // smart-cast to non-null below.
        if (feed == null) return@HbSheet
        // Clears the selection before running the action, so the sheet starts closing first. The
        // action still uses the captured local feed, not the now-null state.
        val act: (() -> Unit) -> Unit = { action -> selected.value = null; action() }
        HbSheetItem("重新抓取", desc = feed.feedUrl, onClick = { act { viewModel.resync(feed) } })
        HbSheetItem("全部标为已读", onClick = { act { viewModel.markAllRead(feed) } })
        HbSheetItem("重命名", onClick = { act { viewModel.renameNotReady() } })
        HbSheetItem("移动分组", onClick = { act { viewModel.moveGroupNotReady() } })
        HbSheetItem("删除源", danger = true, onClick = { act { viewModel.unsubscribe(feed) } })
    }
}

/** A feed row: logo, title, its last error (or address) and the unread count. */
@Composable
private fun FeedRow(feed: RssFeed, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(Hb.colors.paper)) {
        HbRule()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HbSourceLogo(feedLogoModel(feed), feed.title)
            Column(Modifier.weight(1f)) {
                Text(feed.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Hb.type.rowItemName, color = Hb.colors.ink)
                Spacer(Modifier.height(3.dp))
                val error = feed.lastError
                // With no error, the row shows websiteUrl, or feedUrl when that is null. With an
                // error, e.g. "timeout", it shows 抓取失败：timeout in the accent colour.
                Text(
                    if (error.isNullOrBlank()) feed.websiteUrl ?: feed.feedUrl else "抓取失败：$error",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = Hb.type.meta,
                    color = if (error.isNullOrBlank()) Hb.colors.ink3 else Hb.colors.accent,
                )
            }
            // A count of 0 or less shows nothing.
            if (feed.unreadCount > 0) Text("${feed.unreadCount}", style = Hb.type.meta, color = Hb.colors.ink2)
        }
    }
}
