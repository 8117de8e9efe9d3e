/*
 * Renders a full-text search screen made of an app bar with only a back button, a query field held
 * in local state, and a results area that switches among a hint, an empty message and a lazy list.
 * Each query change waits 300 ms and then calls the view model's search. The page collects the
 * view model's results, feeds and searched flows. Feeds are indexed by id so each result row can
 * show its source name. Tapping a row marks that article read and then navigates to its article
 * route.
 */
package com.evvivio.android.ui.pages.search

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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController

import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSourceName
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbTimeText
import com.evvivio.android.ui.design.HbUnreadDot
import com.evvivio.android.ui.nav.HbRoute

import java.text.SimpleDateFormat
import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Shared formatter for result-row times, built once with the default locale, giving month, day and
 * 24-hour time, for example 3 月 5 日 09:07.
 */
private val SEARCH_TIME = SimpleDateFormat("M 月 d 日 HH:mm", Locale.getDefault())

// 全文搜索页：顶栏返回 + 搜索框 + 结果区。
@Composable
fun HbSearchPage(
    navController: NavController,
    viewModel: HbSearchViewModel = hiltViewModel(),
) {
    // The query is kept with remember, so it survives recomposition but is not saved. It keys the
    // debounce effect and also decides which result state is shown.
    var query by remember { mutableStateOf("") }
    val results by viewModel.results.collectAsStateWithLifecycle()
    val allFeeds by viewModel.feeds.collectAsStateWithLifecycle()
    // Separates "no search has finished yet" from "a search finished with zero hits", so the empty
    // message only appears after a real search.
    val searched by viewModel.searched.collectAsStateWithLifecycle()
    // 300ms 防抖：query 变就重置这次等待，自然去抖。
    LaunchedEffect(query) { delay(300); viewModel.search(query) }
    // Rebuilt only when the feed list changes. If two feeds share an id, associateBy keeps the
    // last one.
    val feedMap = remember(allFeeds) { allFeeds.associateBy { it.id } }
    // Reaching the view model's cap means the list may have been cut, so a footer says only the
    // first SEARCH_LIMIT results are shown.
    val atLimit = results.size >= HbSearchViewModel.SEARCH_LIMIT

    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            // 搜索页自带输入框，顶栏只留返回。
            HbAppBar(
                Modifier,
                true,
                { HbIconBtn(Icons.Default.ArrowBack, "返回", onClick = { navController.popBackStack() }) },
                {},
            )
            // 搜索框
            Box(Modifier.padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 4.dp)) {
                HbField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = "搜索标题或内容，如「大模型」",
                    trailing = {
                        if (query.isNotEmpty()) {
                            HbIconBtn(Icons.Default.Close, "清除", onClick = { query = "" })
                        }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                )
            }

            // 结果区：未输入提示 / 无结果 / 结果列表
            when {
                // Checked first, so a whitespace-only query shows the hint even if results from an
                // earlier query are still held.
                query.isBlank() -> HintState()
                // If results are empty but searched is false, control falls through to the list,
                // which then shows only a count row reading 共 0 篇.
                results.isEmpty() && searched -> EmptyState()
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // String keys for the header and footer let the lazy list keep them apart from
                    // the per-article keys.
                    item(key = "count") {
                        Text(
                            "共 ${results.size} 篇",
                            Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
                            color = Hb.colors.ink3,
                        )
                    }
                    // Rows are keyed by article id so they keep their identity as results change.
                    // The lazy list rejects duplicate keys, so ids must be unique within results.
                    items(results, key = { it.id }) { a ->
                        HbSearchResultRow(a, feedMap[a.feedId]) {
                            // Marked read before navigating, so the row shows read styling when
                            // the user comes back.
                            viewModel.markRead(a.id)
                            navController.navigate(HbRoute.articleRoute(a.link))
                        }
                    }
                    if (atLimit) item(key = "limit") {
                        Text(
                            "只显示前 ${HbSearchViewModel.SEARCH_LIMIT} 条结果",
                            Modifier.padding(20.dp),
                            color = Hb.colors.ink3,
                        )
                    }
                }
            }
        }
    }
}

/** 未输入：搜索指引 */
@Composable
private fun HintState() {
    Column(Modifier.fillMaxSize().padding(top = 30.dp)) {
        HbStateView(icon = Icons.Outlined.Search, title = "搜索订阅里的文章",
            desc = "输入关键词，标题和正文都会找。只搜你已经订阅、抓下来的内容。")
    }
}

/**
 * Shown only for a non-blank query after a search has finished with no hits.
 */
@Composable
private fun EmptyState() {
    Column(Modifier.fillMaxSize().padding(top = 30.dp)) {
        HbStateView(icon = Icons.Outlined.Search, title = "没有找到相关文章",
            desc = "换个关键词试试。也可能是这些内容还没抓到本地 —— 回到阅读页刷新一次再搜。")
    }
}

/** 搜索结果行：已读时时间与标题改用淡色。 */
@Composable
private fun HbSearchResultRow(article: Article, feed: RssFeed?, onClick: () -> Unit) {
    val isRead = article.isRead
    // 未读点、来源、时间 / 标题最多 2 行。
    Column(Modifier.fillMaxWidth().background(Hb.colors.paper)) {
        HbRule()
        // indication = null turns off the press ripple. Each row remembers its own interaction
        // source.
        Column(
            Modifier.fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 20.dp).padding(top = 13.dp, bottom = 14.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
                HbUnreadDot(isRead)
                HbSourceName(feed?.title ?: "")
                // A read article's time uses the strong rule color in place of ink3, matching the
                // lighter title below.
                HbTimeText(SEARCH_TIME.format(article.publishDate),
                    color = if (isRead) Hb.colors.ruleStrong else Hb.colors.ink3)
            }
            Spacer(Modifier.height(6.dp))
            // Read titles switch both style and color. Long titles are clipped to two lines with
            // an ellipsis.
            Text(
                article.title,
                style = if (isRead) Hb.type.artTitleRead else Hb.type.artTitle,
                color = if (isRead) Hb.colors.ink2 else Hb.colors.ink,
                maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
