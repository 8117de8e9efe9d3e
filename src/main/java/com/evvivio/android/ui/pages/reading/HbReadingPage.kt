/*
 * Builds the reading tab from the home view model. A read filter held in page state narrows the
 * loaded articles to the visible list, and every list effect restarts when that list changes. The
 * page picks one body in a fixed order: the list, a skeleton, an error, an empty-subscriptions
 * view, or a no-match view. The drawer is driven by the view model's drawerOpen flag and reports
 * its overlay state to the caller. The helpers at the top turn dates into day keys and day labels
 * for grouping articles by local calendar day.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAppBarTitle
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg
import com.evvivio.android.ui.design.HbSkeletonRow
import com.evvivio.android.ui.pages.discover.HbListEnd
import com.evvivio.android.ui.pages.discover.HbLoadMore
import com.evvivio.android.ui.screens.home.HomeViewModel
import com.evvivio.android.ui.screens.home.HomeViewModel.LoadingState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Read filter of the reading list: every loaded article, or only those not yet read. */
enum class HbReadFilter(val label: String) { All("全部文章"), Unread("只看未读") }

/** Time shown on the rows of the day groups, e.g. "12-16 08:30". */
internal val HB_TIME_FMT = SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())

/** Local calendar day of [date] as one number (year × 1000 + day of year), for grouping. */
internal fun dayKey(date: Date): Int {
    // Uses the device's default time zone, so the same instant can fall on different days on
    // different devices.
    val cal = Calendar.getInstance().apply { time = date }
    // Day of year is at most 366, so multiplying the year by 1000 never lets two days collide. 16
    // December 2020 is day 351, giving key 2020351, and keys of later days are always larger.
    return cal.get(Calendar.YEAR) * 1000 + cal.get(Calendar.DAY_OF_YEAR)
}

/** Head of a day group: 今天 / 昨天 against [todayKey], else the date. */
internal fun dayLabel(date: Date, todayKey: Int): String {
    if (dayKey(date) == todayKey) return "今天"
    // Adds one day to the article's date rather than subtracting from today. Calendar rolls the
    // year over, so 31 December 2020 plus one day gives key 2021001 and matches a todayKey of 1
    // January 2021.
    val nextDay = Calendar.getInstance().apply { time = date; add(Calendar.DAY_OF_YEAR, 1) }.time
    if (dayKey(nextDay) == todayKey) return "昨天"
    // Older dates carry no year, so the same day in two different years gets the same label.
    return SimpleDateFormat("M 月 d 日", Locale.CHINA).format(date)
}

/**
 * Forwards to DatelineItem under named parameters.
 */
@Composable
internal fun DatelineHeader(today: Date, quote: String) = DatelineItem(today = today, quote = quote)

/**
 * Forwards to LeadItem, passing the feeds State itself rather than its current value.
 */
@Composable
internal fun HbReadingPageLead(
    article: Article,
    feedsState: State<List<RssFeed>>,
    viewModel: HomeViewModel,
    navController: NavController,
) = LeadItem(lead = article, feeds = feedsState, viewModel = viewModel, navController = navController)

@Composable
internal fun HbReadingPageBriefs(
    briefs: List<Article>,
    showImages: Boolean,
    feedsState: State<List<RssFeed>>,
    viewModel: HomeViewModel,
    navController: NavController,
) = BriefsColumn(briefs, showImages, feedsState, viewModel, navController)

/**
 * Forwards the day's key and its articles to DayHeadItem together with todayKey.
 */
@Composable
internal fun HbReadingPageDayHeader(entry: Map.Entry<Int, List<Article>>, todayKey: Int) =
    DayHeadItem(entry = entry, todayKey = todayKey)

/** Tap on a row of the day groups: marks it read and opens it, as lead and briefs do. */
internal class HbReadingPageArticleClick(
    private val viewModel: HomeViewModel,
    private val article: Article,
    private val navController: NavController,
) : () -> Unit {
    override fun invoke() = openDayArticle(article, viewModel, navController)
}

@Composable
internal fun HbReadingPageListEnd() = HbListEnd(text = "已经到底了")

@Composable
internal fun HbReadingPageLoadingMore() = HbLoadMore(loading = true, onLoadMore = {})

/**
 * 阅读 Tab：日期头、头条、两条简讯与按日分组的未读文章；抽屉按来源筛选，下拉刷新同步全部订阅源。
 * [onOverlayChange] hears whether the drawer covers the page.
 */
@Composable
fun HbReadingPage(
    navController: NavController,
    viewModel: HomeViewModel = hiltViewModel(),
    onOverlayChange: (Boolean) -> Unit = HbReadingPageOverlayChange,
) {
    val context = LocalContext.current
    val articles by viewModel.articles.observeAsState(emptyList())
    val feedsState = viewModel.feeds.observeAsState(emptyList())
    val loadingState by viewModel.loadingState.collectAsState()
    val bufferEndState = viewModel.bufferEnd.collectAsState()
    val drawerOpen by viewModel.drawerOpen.collectAsState()
    val selectedFeedId by viewModel.selectedFeedId.collectAsState()
    val isSyncing by viewModel.isSyncingFeeds.collectAsState()
    val scrollToTop by viewModel.scrollToTop.collectAsState()
    val readFilterState = remember { mutableStateOf(HbReadFilter.All) }
    val listState = rememberLazyListState()
    // Read once when the page enters composition. A change to the setting shows only after the
    // page is composed again from scratch.
    val showImages = remember { HbSettings.showListImages(context) }
    // Fixed at first composition. If the page stays composed past midnight, 今天 and 昨天 stay
    // anchored to the old day.
    val today = remember { Date() }
    val todayKey = remember(today) { dayKey(today) }

    // Recomputed only when the article list or the filter changes. With Unread, read articles drop
    // out of the list and out of the count in quote.
    val visible = remember(articles, readFilterState.value) {
        when (readFilterState.value) {
            HbReadFilter.All -> articles
            HbReadFilter.Unread -> articles.filter { !it.isRead }
        }
    }
    val selectedFeed = feedsState.value.firstOrNull { it.id == selectedFeedId }
    // With no feed selected and 12 visible articles, this reads 全部订阅 · 12 篇.
    val quote = selectedFeed?.title ?: "全部订阅 · ${visible.size} 篇"

    // Reports the new drawer state to the caller each time drawerOpen changes. The returned object
    // handles disposal.
    DisposableEffect(drawerOpen) {
        onOverlayChange(drawerOpen)
        HbReadingPageOverlayDispose(onOverlayChange)
    }
    // The counter starts at 0, so nothing scrolls on first composition. The effect reruns only
    // when the value changes, so each new value scrolls to the top once.
    LaunchedEffect(scrollToTop) { if (scrollToTop > 0) listState.scrollToItem(0) }
    // Restarts whenever the visible list changes, so the load-more check always sees the current
    // list.
    LaunchedEffect(listState, visible) {
        HbReadingPageLoadMore(listState, visible, viewModel, bufferEndState).invoke()
    }
    // snapshotFlow emits only when the first visible index actually changes, so prefetch runs per
    // scroll step, not per frame.
    LaunchedEffect(listState, visible) {
        snapshotFlow { listState.firstVisibleItemIndex }
            .collect { prefetchVisibleArticles(listState, visible, viewModel) }
    }

    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            HbAppBar(
                divider = true,
                leading = { HbIconBtn(Icons.Outlined.Menu, "订阅源", HbReadingPageOpenDrawer(viewModel)) },
                title = { HbAppBarTitle(selectedFeed?.title ?: "阅读") },
                trailing = {
                    HbIconBtn(Icons.Outlined.Refresh, "刷新", HbReadingPageRefresh(viewModel))
                    HbIconBtn(Icons.Outlined.Search, "搜索", HbReadingPageSearch(navController))
                },
            )
            // The spinner shows during a view model refresh and also while feeds are syncing.
            HbPullRefreshBox(
                refreshing = loadingState is LoadingState.Refreshing || isSyncing,
                onRefresh = HbReadingPageRefresh(viewModel),
                modifier = Modifier.fillMaxSize(),
            ) {
                val waiting = loadingState is LoadingState.Initial || loadingState is LoadingState.Loading
                // Order matters here. Loaded content wins even during an error. The skeleton shows
                // only when nothing is loaded yet. For example, Unread with every article read
                // leaves articles non-empty and visible empty, so with no error it falls to the
                // no-match branch.
                when {
                    visible.isNotEmpty() -> LazyColumn(Modifier.fillMaxSize(), state = listState) {
                        HbReadingPageListContent(
                            visible, today, quote, feedsState, viewModel, navController,
                            showImages, todayKey, bufferEndState,
                        ).invoke(this)
                    }
                    articles.isEmpty() && waiting -> HbPullableState { repeat(6) { HbSkeletonRow() } }
                    loadingState is LoadingState.Error -> HbPullableState { HbReadingPageErrorContent(viewModel)() }
                    // Only when nothing is loaded at all and no feed is chosen. An empty selected
                    // feed goes to the no-match branch instead.
                    articles.isEmpty() && selectedFeedId == null ->
                        HbPullableState { HbReadingPageEmptyFeedContent(navController)() }
                    else -> HbPullableState { HbReadingPageNoMatchContent(today, quote)() }
                }
            }
        }
        // Composed after the Column inside the Box, so the drawer covers the app bar as well.
        if (drawerOpen) {
            HbReadingDrawer(
                feeds = feedsState.value,
                selectedFeedId = selectedFeedId,
                readFilter = readFilterState.value,
                onSelect = SelectFeedAndCloseDrawer(viewModel),
                onReadFilter = SetReadFilterAction(readFilterState),
                onManage = NavigateToFeedsTab(viewModel, onOverlayChange, navController),
                onClose = HbReadingPageCloseDrawer(viewModel),
            )
        }
    }
}

/** Source drawer over the page: 全部 and each feed, the read filter, and a way to the Feeds tab. */
@Composable
private fun HbReadingDrawer(
    feeds: List<RssFeed>,
    selectedFeedId: String?,
    readFilter: HbReadFilter,
    onSelect: (String?) -> Unit,
    onReadFilter: (HbReadFilter) -> Unit,
    onManage: () -> Unit,
    onClose: () -> Unit,
) {
    // A full-screen scrim of ink at 32% opacity; a tap on it, outside the panel, calls onClose.
    Box(Modifier.fillMaxSize().background(Hb.colors.ink.copy(alpha = 0.32f)).clickable(onClick = onClose)) {
        // Fixed at 280dp wide and full height, starting at the left edge.
        Column(Modifier.fillMaxHeight().width(280.dp).background(Hb.colors.paper).clickable(enabled = false) {}) {
            Box(Modifier.padding(16.dp)) {
                // Segments follow the enum's declaration order, because the index in both
                // directions is the ordinal. Reordering entries reorders the segments.
                HbSeg(HbReadFilter.entries.map { it.label }, readFilter.ordinal) { onReadFilter(HbReadFilter.entries[it]) }
            }
            HbRule()
            LazyColumn(Modifier.weight(1f)) {
                // A null id stands for all feeds, matching selectedFeedId == null.
                item(key = "all") { HbDrawerRow("全部", selectedFeedId == null) { onSelect(null) } }
                // Feed ids are item keys. LazyColumn fails on duplicate keys, so ids must be
                // unique in the list.
                items(feeds, key = { it.id }) { feed ->
                    HbDrawerRow(feed.title, feed.id == selectedFeedId) { onSelect(feed.id) }
                }
            }
            HbRule()
            // Outside the LazyColumn, so it stays pinned below the scrolling feed list.
            HbDrawerRow("管理订阅源", false, onManage)
        }
    }
}

/**
 * An active row takes the brief-title style and full ink; the others use body style in ink2.
 */
@Composable
private fun HbDrawerRow(text: String, active: Boolean, onClick: () -> Unit) {
    Text(
        text,
        color = if (active) Hb.colors.ink else Hb.colors.ink2,
        style = if (active) Hb.type.briefTitle else Hb.type.body,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
    )
}
