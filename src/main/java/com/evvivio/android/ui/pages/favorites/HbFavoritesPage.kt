/*
 * Renders the favorites screen from a view model: the article list, total count and query arrive
 * as LiveData, and feeds arrive as a lifecycle-aware flow. Typed text goes to the view model,
 * which supplies the filtered article list the page shows. The body picks an empty-library view, a
 * no-match view or a scrolling list by checking the total count first and the filtered list
 * second. One multi-select state links the app bar's manage toggle, each row's selection and the
 * bottom bulk bar, which unfavorites the picked ids.
 */
package com.evvivio.android.ui.pages.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbArticleRow
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbBulkBar
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSectionHead
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbTextBtn
import com.evvivio.android.ui.design.rememberHbMultiSelectState
import com.evvivio.android.ui.nav.HbRoute
import com.evvivio.android.ui.nav.HbTab
import com.evvivio.android.ui.nav.navigateToTab
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One formatter is shared by every row, and its locale is read once when the top-level property is
 * initialized. The pattern does not zero-pad, so March 5 prints as "3 月 5 日".
 */
private val FAV_TIME_FMT = SimpleDateFormat("M 月 d 日", Locale.getDefault())

/**
 * 收藏页：列出收藏的文章，支持按标题或正文搜索，以及批量取消收藏。
 */
@Composable
fun HbFavoritesPage(
    navController: NavController,
    viewModel: HbFavoritesViewModel = hiltViewModel(),
) {
    // The initial values cover frames before the LiveData emits: an empty list, zero and an empty
    // query. Because the count starts at 0, the first frame takes the empty-library branch.
    val articles by viewModel.articles.observeAsState(emptyList())
    val totalCount by viewModel.totalCount.observeAsState(0)
    val query by viewModel.query.observeAsState("")
    val feeds by viewModel.feeds.collectAsStateWithLifecycle()

    val multi = rememberHbMultiSelectState()
    // The map is rebuilt only when the feeds list changes. With associateBy, a repeated id keeps
    // the last feed. A row whose feedId has no match receives a null feed.
    val feedById = remember(feeds) { feeds.associateBy { it.id } }

    // 选中指「当前列表」里的全部
    val allPicked = articles.isNotEmpty() && articles.all { multi.isPicked(it.id) }

    Column(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        HbAppBar(
            divider = true,
            leading = {
                HbIconBtn(Icons.Default.ArrowBack, "返回", onClick = { navController.popBackStack() })
            },
            title = { Text("我的收藏", color = Hb.colors.ink, style = Hb.type.navTitle) },
            trailing = {
                if (totalCount > 0) {
                    // The toggle appears only when at least one favorite exists. Its label and
                    // action both follow multi.enabled, so one tap enters or leaves selection
                    // mode.
                    HbTextBtn(
                        if (multi.enabled) "完成" else "管理",
                        onClick = { multi.setSelecting(!multi.enabled) },
                    )
                }
            },
        )

        // A blank query shows the stored total, and any other query shows the match count. For
        // example, a query with 3 hits reads "找到 3 篇". A whitespace-only query counts as blank
        // here.
        HbSectionHead(
            "",
            "收藏的文章",
            meta = "${if (query.isBlank()) "共 $totalCount" else "找到 ${articles.size}"} 篇",
        )

        Box(Modifier.padding(horizontal = 20.dp).padding(bottom = 8.dp)) {
            HbField(
                value = query,
                onValueChange = viewModel::onQueryChange,
                placeholder = "搜标题或正文，如「RSS」",
                trailing = {
                    if (query.isNotEmpty()) {
                        HbIconBtn(Icons.Default.Close, "清除", onClick = { viewModel.clearQuery() })
                    }
                },
            )
        }

        // 页脚说明和批量操作条需要钉在底部，中间的文章列表才能滚——所以文章区只占剩余空间
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The branch order matters. totalCount is checked first, so an empty library shows
            // EmptyState even while a query is set. An empty filtered list means "no match" only
            // when favorites exist.
            when {
                totalCount == 0 -> EmptyState(navController)
                articles.isEmpty() -> NoResultState(onClear = viewModel::clearQuery)
                else -> LazyColumn(Modifier.fillMaxSize()) {
                    // Keying by id keeps each row's composition state tied to its article when
                    // items are removed or reordered. LazyColumn requires these keys to be unique.
                    items(articles, key = { it.id }) { article ->
                        HbArticleRow(
                            article = article,
                            feed = feedById[article.feedId],
                            timeText = FAV_TIME_FMT.format(article.publishDate),
                            onClick = {
                                navController.navigate(HbRoute.articleRoute(article.link))
                            },
                            select = multi,
                            selectKey = article.id,
                            trailing = { FavoriteMark(onClick = { viewModel.removeFavorites(listOf(article.id)) }) },
                        )
                    }
                    // The footer's key must differ from every article id. It always shows the full
                    // total, even when the list above is filtered.
                    item(key = "end") {
                        Text(
                            "已经到底了 · 共 $totalCount 篇",
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 22.dp),
                            color = Hb.colors.ink3,
                            style = Hb.type.meta,
                        )
                    }
                }
            }
        }

        HbRule()

        Text(
            text = "收藏时会把正文存到本机，已经生成过的 AI 摘要也一并存下来，断网也能读。" +
                "「文章保留」的期限和存储清理都不会动收藏；取消收藏之后，这篇就按普通文章处理，" +
                "会跟着保留期和清理一起被回收。",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp),
            color = Hb.colors.ink3,
            style = Hb.type.meta,
        )

        // Select-all works as a toggle. If every visible article is already picked, it clears the
        // picks. Otherwise it picks the ids of the currently filtered list only. The action reads
        // the picked keys before selection mode is turned off, then removes them in one call.
        HbBulkBar(
            state = multi,
            unit = "篇",
            actionLabel = "取消收藏",
            allPicked = allPicked,
            onSelectAll = {
                multi.setPicked(if (allPicked) emptyList() else articles.map { it.id })
            },
            onAction = {
                val picked = multi.pickedKeys()
                multi.setSelecting(false)
                viewModel.removeFavorites(picked)
            },
        )
    }
}

/** 收藏文章行里的实心书签，点一下取消收藏。 */
@Composable
private fun FavoriteMark(onClick: () -> Unit) {
    // remember keeps one interaction source across recompositions. Because indication is null, no
    // press feedback is drawn, while the clip still gives the tap target its rounded shape.
    val source = remember { MutableInteractionSource() }
    Box(
        Modifier
            .size(HbDimens.iconBtn)
            .clip(RoundedCornerShape(HbDimens.rSm))
            .clickable(interactionSource = source, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            Icons.Default.Bookmark,
            "取消收藏",
            Modifier.size(18.dp),
            tint = Hb.colors.accent,
        )
    }
}

@Composable
private fun EmptyState(navController: NavController) {
    Box(Modifier.fillMaxSize().padding(top = 30.dp), contentAlignment = Alignment.TopStart) {
        HbStateView(
            title = "还没有收藏的文章",
            desc = "在文章详情页点「收藏」，正文和已经生成的摘要会一起存到本机，断网也能读。",
            icon = Icons.Default.Bookmark,
        ) {
            // This button switches to the Reading tab through navigateToTab instead of pushing a
            // route onto the back stack.
            HbBtn("去阅读", variant = HbBtnVariant.LineSm, onClick = { navController.navigateToTab(HbTab.Reading) })
        }
    }
}

@Composable
private fun NoResultState(onClear: () -> Unit) {
    Box(Modifier.fillMaxSize().padding(top = 30.dp), contentAlignment = Alignment.TopStart) {
        HbStateView(
            title = "没有找到相关文章",
            desc = "换个关键词试试。搜索只匹配已收藏文章的标题和正文。",
            icon = Icons.Outlined.Search,
        ) {
            // This button calls the same clearQuery as the search field's clear icon, so both
            // empty the query in the view model.
            HbBtn("清空关键词", variant = HbBtnVariant.LineSm, onClick = onClear)
        }
    }
}
