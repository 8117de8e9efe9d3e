/*
 * Shows the daily selection as category tabs, with the selected category's articles below, loaded
 * page by page and refreshed by pulling down. The category list arrives as a Resource from the
 * view model: Loading shows skeleton rows, Error shows a retry state that can also be pulled, and
 * Success shows the tabs and the list. Selected-category state lives in the view model; the list
 * scroll state is held here so it can be reset to the top when the category id changes. Opening an
 * article first marks its URL as read, then navigates to the article route with a seed built from
 * the list item.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvivio.android.data.model.ArticleType
import com.evvivio.android.data.model.DailySelectionArticle
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.nav.HbRoute
import com.evvivio.android.ui.pages.article.HbArticleSeed
import com.evvivio.android.util.Resource

/**
 * 发现页：每日精选的分类页签，选中分类的文章（首篇大图 + 列表）分页加载，下拉刷新。
 * 点开一篇先记为已读，再以外链文章打开。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HbDiscoverPage(
    navController: NavController,
    viewModel: HbDiscoverViewModel = hiltViewModel(),
) {
    val cats by viewModel.cats.collectAsStateWithLifecycle()
    val cat by viewModel.cat.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    // Holds the type id the list was last reset for; only the effect below reads and writes it.
    val lastTypeId = remember(LastTypeIdState)

    // A new category starts at the top of the list; recomposition of the same one keeps the scroll.
    LaunchedEffect(cat.typeId) {
        val typeId = cat.typeId.orEmpty()
        // The list scrolls to the top only when the id differs from the stored one, so rerunning
        // the effect for the same category keeps the scroll position.
        if (typeId != lastTypeId.value) {
            lastTypeId.value = typeId
            listState.scrollToItem(0)
        }
    }

    // The read mark is sent before navigating; a missing logo or image goes into the seed as an
    // empty string.
    val onOpen: (DailySelectionArticle) -> Unit = { article ->
        viewModel.markArticleRead(article.url)
        navController.navigate(
            HbRoute.articleRoute(
                HbArticleSeed(
                    link = article.url,
                    title = article.title,
                    source = article.rssTitle,
                    logo = article.rssLogo.orEmpty(),
                    image = article.firstImageUrl.orEmpty(),
                    time = article.publishTime,
                )
            )
        )
    }

    Column(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        HbAppBar(
            title = HbDiscoverPageSingletons.appBarTitle,
            trailing = {
                HbIconBtn(Icons.Outlined.Search, "搜索", onClick = remember(navController) { NavigateToSearchAction(navController) })
            },
        )
        when (val c = cats) {
            // Skeleton rows stand in for the category list itself while it loads.
            Resource.Loading -> LazyColumn(Modifier.fillMaxSize()) {
                repeat(SKELETON_ROWS) { item(contentType = "skeleton", content = HbDiscoverPageSingletons.skeletonRow) }
            }
            is Resource.Error -> PullToRefreshBox(
                isRefreshing = false,
                onRefresh = remember(viewModel) { LoadCatsAction(viewModel) },
                modifier = Modifier.fillMaxSize(),
            ) {
                // The vertical scroll gives the pull gesture a scrollable child to act on,
                // although the error content fits on screen; the spinner never shows here because
                // isRefreshing is fixed at false.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(top = 30.dp)) {
                    HbStateView(
                        title = "内容加载失败",
                        desc = c.message,
                        icon = Icons.Outlined.Explore,
                        action = RetryButtonContent(onRetry = remember(viewModel) { LoadCatsRetryAction(viewModel) }),
                    )
                }
            }
            is Resource.Success -> {
                // The tabs and the rule sit outside the pull-to-refresh box, so pulling refreshes
                // only the article list.
                CategoryTabs(c.data, cat.typeId, viewModel::selectCategory)
                HbRule()
                PullToRefreshBox(
                    // Only a refresh over shown items spins here; a first load shows skeleton rows.
                    isRefreshing = cat.loading && cat.items.isNotEmpty(),
                    onRefresh = remember(viewModel) { RefreshAction(viewModel) },
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // The list is drawn with the listState held by the page, which is what the
                    // category effect scrolls back to the top.
                    CategoryList(cat, listState, onOpen, viewModel)
                }
            }
        }
    }
}

/** 分类页签：横向滚动，选中的一个用墨色并在下方划线。 */
@Composable
private fun CategoryTabs(types: List<ArticleType>, selectedId: String?, onSelect: (ArticleType) -> Unit) {
    LazyRow(contentPadding = PaddingValues(horizontal = 14.dp)) {
        // typeId serves as the item key, so ids must be unique within types because LazyRow
        // rejects duplicate keys.
        items(types, key = { it.typeId }) { type ->
            val selected = type.typeId == selectedId
            Column(
                Modifier
                    .clickable(remember { MutableInteractionSource() }, null) { onSelect(type) }
                    .padding(horizontal = 6.dp)
                    .padding(top = 10.dp),
            ) {
                Text(
                    type.typeName,
                    modifier = Modifier.padding(bottom = 9.dp),
                    color = if (selected) Hb.colors.ink else Hb.colors.ink3,
                    style = Hb.type.rowItemName,
                )
                // Unselected tabs draw the underline in the background colour, so every tab keeps
                // the same height and nothing shifts when the selection changes.
                Box(Modifier.fillMaxWidth().height(2.dp).background(if (selected) Hb.colors.ink else Hb.colors.paper))
            }
        }
    }
}

/**
 * The selected category: skeleton rows on its first load, the error or empty state, otherwise the
 * lead article, the rows after it and a footer that loads more, says the end or offers a retry.
 */
@Composable
private fun CategoryList(
    cat: HbCategoryList,
    listState: androidx.compose.foundation.lazy.LazyListState,
    onOpen: (DailySelectionArticle) -> Unit,
    viewModel: HbDiscoverViewModel,
) {
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        val items = cat.items
        when {
            // Branch order matters: with no items, loading beats error and error beats empty; any
            // items skip all three and show the list.
            items.isEmpty() && cat.loading ->
                repeat(SKELETON_ROWS) { item(contentType = "skeleton", content = HbDiscoverPageSingletons.skeletonRow) }
            items.isEmpty() && cat.error != null ->
                item(key = "error", content = ErrorStateItem(cat.error, viewModel::retryCategory))
            items.isEmpty() ->
                item(key = "empty", content = HbDiscoverPageSingletons.emptyCategory)
            else -> {
                // The lead item receives the whole list, and the rows below it start from the
                // second article.
                item(key = "lead", content = ArticleLeadItem(items, cat.readUrls, onOpen))
                val rest = items.drop(1)
                // The key and content-type lookups index into rest, so row i uses rest[i].
                @Suppress("UNCHECKED_CAST")
                items(
                    count = rest.size,
                    key = ItemKeyLookup(DedupeKeySelector as (Any?) -> Any, rest),
                    contentType = ItemContentTypeLookup(NullContentType, rest),
                    itemContent = ArticleItemContent(rest, cat.readUrls, onOpen),
                )
                // A loading error beats exhaustion, so a failed page shows a retry even when the
                // list might be complete; otherwise the footer either shows the item count or
                // loads more.
                when {
                    cat.error != null ->
                        item(key = "more-error", content = ListEndError(cat.error, viewModel::retryCategory))
                    cat.exhausted ->
                        item(key = "end", content = ListEndCount(items))
                    else ->
                        item(key = "more", content = LoadMoreFooter(cat, viewModel::loadMoreCategory))
                }
            }
        }
    }
}

/**
 * Used both for the category list while it loads and for a category's first load.
 */
private const val SKELETON_ROWS = 5
