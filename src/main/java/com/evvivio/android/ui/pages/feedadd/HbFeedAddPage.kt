/*
 * Builds a screen for adding a feed, with two segments: one verifies a typed address and previews
 * it before adding, the other browses a searchable, paged catalog with inline subscribe toggles.
 * The page composable holds the local text and tab state, reads the verify, catalog and subscribed
 * flows from the view model, and passes plain values and callbacks down to the two tab
 * composables. One-shot flows from the view model drive side effects: messages become toasts, and
 * an added event leaves the page. Catalog rows and the URL preview only render state; every change
 * goes back through view model calls.
 */
package com.evvivio.android.ui.pages.feedadd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.RssFeed
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import com.evvivio.android.data.model.RssInfo
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbBadge
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbLabel
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg
import com.evvivio.android.ui.design.HbSkeletonRow
import com.evvivio.android.ui.design.HbSourceLogo
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 添加订阅源页。
 *
 * 两个入口：
 * - 输入网址：粘贴 RSS/Atom 或站点首页 URL，验证后预览，再确认添加。
 * - 搜索推荐：滚动加载推荐目录，行内订阅/已订阅按钮。
 */
@Composable
fun HbFeedAddPage(
    navController: NavController,
    viewModel: HbFeedAddViewModel = hiltViewModel(),
) {
    val toast = rememberHbToast()
    // Index 0 selects the URL tab; any other value falls through to the search tab in the when
    // below.
    var tab by remember { mutableStateOf(0) }
    var urlInput by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }

    // These three states are read with lifecycle awareness, so collection pauses while the page is
    // stopped and resumes with the latest value.
    val verify by viewModel.verify.collectAsStateWithLifecycle()
    val catalog by viewModel.catalog.collectAsStateWithLifecycle()
    val subscribed by viewModel.subscribed.collectAsStateWithLifecycle()

    // Keyed on Unit, so each collector starts once when the page enters composition and is
    // cancelled only when it leaves; every emitted message becomes one toast.
    LaunchedEffect(Unit) {
        viewModel.message.collect { toast.show(it) }
    }
    LaunchedEffect(Unit) {
        // Each emission on added pops this page off the back stack, which is how a successful add
        // closes the screen.
        viewModel.added.collect { navController.popBackStack() }
    }
    // 搜索词去抖 350ms
    LaunchedEffect(query) {
        // Each change of query cancels the previous effect while it is still waiting, so only a
        // value left unchanged for the whole delay reaches loadCatalog. The effect also runs on
        // first composition, so the catalog is first loaded with an empty query.
        delay(350)
        viewModel.loadCatalog(query)
    }

    // The column is drawn first and the toast host after it, so toasts sit on top of the page
    // content.
    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            HbAppBar(
                divider = true,
                leading = {
                    HbIconBtn(Icons.Default.ArrowBack, "返回", onClick = { navController.popBackStack() })
                },
                title = { Text("添加订阅源") },
            )

            // 分段切换：输入网址 / 搜索推荐
            Box(Modifier.padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 4.dp)) {
                HbSeg(
                    options = listOf("输入网址", "搜索推荐"),
                    selected = tab,
                    onSelect = { tab = it },
                )
            }

            when (tab) {
                // Any edit drops the verify result, so onAdd only runs for the text that was
                // verified.
                0 -> HbUrlTab(
                    input = urlInput,
                    onInput = {
                        urlInput = it
                        // 改 URL 时清掉验证结果
                        viewModel.resetVerify()
                    },
                    state = verify,
                    onVerify = { viewModel.verifyUrl(urlInput) },
                    onAdd = { viewModel.addVerified(urlInput) },
                )
                else -> HbSearchTab(
                    query = query,
                    onQuery = { query = it },
                    catalog = catalog,
                    subscribed = subscribed,
                    onToggle = { viewModel.toggleSubscribe(it) },
                    onLoadMore = { viewModel.loadMoreCatalog() },
                )
            }
        }
        HbToastHost(toast, Modifier.fillMaxSize())
    }
}

// =====================================================================
// URL 输入 + 验证
// =====================================================================
@Composable
private fun HbUrlTab(
    input: String,
    onInput: (String) -> Unit,
    state: HbFeedAddViewModel.VerifyState,
    onVerify: () -> Unit,
    onAdd: () -> Unit,
) {
    // Only a Failed state yields text for the field's error slot; every other state clears the
    // error.
    val errorText = when (state) {
        is HbFeedAddViewModel.VerifyState.Failed -> state.message
        else -> null
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        HbDeck(
            title = "订阅一个源",
            deck = "粘贴 RSS / Atom 地址，或只填站点首页，我们会自动发现订阅源。",
        )

        Column(Modifier.padding(horizontal = 20.dp)) {
            HbField(
                value = input,
                onValueChange = onInput,
                label = "Feed 地址",
                placeholder = "https://example.com/feed",
                error = errorText,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
            )
            Spacer(Modifier.height(18.dp))
            // The button stays disabled while the input is empty or whitespace, so verifyUrl is
            // never triggered from here for such text.
            HbBtn(text = "验证地址", onClick = onVerify, enabled = input.isNotBlank(), fullWidth = true)
        }

        // Loading shows placeholder rows, Ok shows the preview card, and every other state, Failed
        // included, falls to the hint view, while the failure text itself shows under the field.
        when (state) {
            is HbFeedAddViewModel.VerifyState.Loading -> {
                Column(Modifier.padding(top = 18.dp)) {
                    HbSkeletonRow(showLogo = false)
                    HbSkeletonRow(showLogo = false)
                }
            }
            is HbFeedAddViewModel.VerifyState.Ok -> {
                // The preview fields come only from the view model's Ok state.
                val p = state.preview
                Column(Modifier.padding(horizontal = 20.dp).padding(top = 20.dp)) {
                    // 预览卡
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .border(1.dp, Hb.colors.rule, RoundedCornerShape(Hb.dimens.rMd))
                            .background(Hb.colors.surface)
                            .padding(0.dp),
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(15.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The logo slot takes the preview's logo URL and title together; which
                            // of the two is shown depends on HbSourceLogo.
                            HbSourceLogo(logo = p.logoUrl, name = p.title, size = 30.dp)
                            // Weight 1 lets the text column take the width left between the logo
                            // and the badge, so long titles ellipsize instead of pushing the badge
                            // off the row.
                            Column(Modifier.weight(1f)) {
                                Text(
                                    text = p.title,
                                    style = Hb.type.rowItemName,
                                    color = Hb.colors.ink,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                Spacer(Modifier.height(3.dp))
                                Text(
                                    text = listOfNotNull(p.domain.ifBlank { null }, p.feedType, "共 ${p.entryCount} 篇")
                                        .joinToString(" · "),
                                    style = Hb.type.meta.copy(fontSize = 11.5.sp),
                                    color = Hb.colors.ink3,
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis,
                                )
                            }
                            HbBadge("已解析")
                        }
                        HbRule()
                        Column(Modifier.fillMaxWidth().padding(15.dp)) {
                            HbLabel("最近一篇")
                            Spacer(Modifier.height(8.dp))
                            // When the feed has no latest title, a fixed empty-feed message stands
                            // in its place.
                            Text(
                                text = p.latestTitle ?: "该源暂时没有条目",
                                style = Hb.type.briefTitle,
                                color = Hb.colors.ink,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                            // The date line and its spacer appear only when a latest date exists.
                            p.latestDate?.let {
                                Spacer(Modifier.height(6.dp))
                                Text(
                                    text = PREVIEW_TIME.format(it),
                                    style = Hb.type.meta.copy(fontSize = 11.5.sp),
                                    color = Hb.colors.ink3,
                                )
                            }
                        }
                    }
                    Spacer(Modifier.height(18.dp))
                    // The add button is reachable only in the Ok state. It calls addVerified with
                    // the current input, which still matches the verified text because every edit
                    // resets the state.
                    HbBtn(text = "添加到订阅", onClick = onAdd, fullWidth = true)
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "添加后可在订阅页调整分组与名称。",
                        style = Hb.type.meta.copy(fontSize = 12.sp),
                        color = Hb.colors.ink3,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            else -> {
                HbStateView(
                    title = "还没有输入地址",
                    desc = "常见格式：/feed、/rss、/atom.xml，多数站点填首页也能识别。",
                    icon = Icons.Outlined.RssFeed,
                )
            }
        }
        // This view is placed after the when, so it renders below whichever state branch is shown.
        HbStateView(
            title = "",
            desc = "支持 RSS 2.0 / Atom / JSON Feed。",
            icon = null,
        )
        // 底部留白
        Spacer(Modifier.height(8.dp))
    }
}

// =====================================================================
// 搜索推荐
// =====================================================================
@Composable
private fun HbSearchTab(
    query: String,
    onQuery: (String) -> Unit,
    catalog: HbFeedAddViewModel.CatalogState,
    subscribed: Set<String>,
    onToggle: (RssInfo) -> Unit,
    onLoadMore: () -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 14.dp)) {
            HbField(
                value = query,
                onValueChange = onQuery,
                placeholder = "搜索站点名或网址，如「虎嗅」",
            )
        }

        when {
            // Order matters: loading wins over an error, and an error wins over an empty list. The
            // empty message therefore appears only after a load finishes with no items and no
            // error.
            catalog.loading -> Column { repeat(4) { HbSkeletonRow(showLogo = false) } }
            catalog.error != null -> {
                HbStateView(
                    title = "推荐源加载失败",
                    desc = catalog.error,
                    icon = Icons.Outlined.RssFeed,
                )
            }
            catalog.items.isEmpty() -> {
                HbStateView(
                    title = "没有找到匹配的源",
                    desc = "换个关键词试试，或直接在上一个分段粘贴地址。",
                    icon = Icons.Outlined.RssFeed,
                )
            }
            else -> {
                // The list state is remembered only while this branch is composed. Switching to
                // loading or an empty result and back creates a fresh state scrolled to the top.
                val listState = rememberLazyListState()

                // 最后可见项距离底部 4 项内即触发加载更多
                LaunchedEffect(listState, catalog.items.size, catalog.loadingMore, catalog.moreError) {
                    snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                        .collect { lastVisible ->
                            if (
                                lastVisible != null &&
                                !catalog.loadingMore &&
                                catalog.moreError == null &&
                                lastVisible >= catalog.items.size - 4
                            ) {
                                onLoadMore()
                            }
                        }
                }

                LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(bottom = 24.dp)) {
                    // LazyColumn requires unique keys. Each feed's xml must appear only once in
                    // the list, and the same key keeps a row's remembered subtitle attached to its
                    // item when the list changes.
                    items(catalog.items, key = { it.xml }) { info ->
                        HbCatalogRow(
                            info = info,
                            isSubscribed = info.xml in subscribed,
                            onToggle = { onToggle(info) },
                        )
                    }
                    // An error is checked first, so a failed page shows the retry row instead of
                    // the loading row even if both flags are set.
                    if (catalog.moreError != null) {
                        item(key = "more-error") {
                            Box(
                                Modifier.fillMaxWidth().padding(vertical = 16.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                // While moreError is set, the scroll trigger never fires, so this
                                // button is the only way to request the next page again. It calls
                                // onLoadMore directly, without the threshold check.
                                HbBtn(text = "加载失败，点此重试", onClick = onLoadMore, variant = HbBtnVariant.LineSm)
                            }
                        }
                    } else if (catalog.loadingMore) {
                        item(key = "loading-more") { HbSkeletonRow(showLogo = false) }
                    }
                }
            }
        }
    }
}

@Composable
private fun HbCatalogRow(info: RssInfo, isSubscribed: Boolean, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank logo string becomes null before it is passed to HbSourceLogo.
        HbSourceLogo(logo = info.logo.takeIf { it.isNotBlank() }, name = info.title, size = Hb.dimens.feedLogo)
        Column(Modifier.weight(1f)) {
            Text(
                text = info.title,
                style = Hb.type.rowItemName,
                color = Hb.colors.ink,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(3.dp))
            // The subtitle is recomputed only when info changes, not on every recomposition of the
            // row.
            val subtitle = remember(info) {
                val host = hostOf(info.xml)
                // Takes at most two labels. For example, ["科技", "商业", "财经"] gives "科技/商业", and an
                // empty list gives an empty string, which is then dropped.
                val tag = info.labelList.take(2).joinToString("/")
                // Blank parts are dropped before joining, so a row with a host and no labels shows
                // just the host, with no trailing separator.
                listOfNotNull(host.ifBlank { null }, tag.ifBlank { null }).joinToString(" · ")
            }
            Text(
                text = subtitle,
                style = Hb.type.meta.copy(fontSize = 11.5.sp),
                color = Hb.colors.ink3,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // The label reflects isSubscribed from the caller. The same onToggle handles both
        // subscribing and unsubscribing, and the view model decides which happens.
        HbBtn(
            text = if (isSubscribed) "已订阅" else "订阅",
            onClick = onToggle,
            variant = HbBtnVariant.LineSm,
        )
    }
    // The rule is emitted after the Row, as a sibling in the caller's scope, so each row is
    // followed by its own divider in the list.
    HbRule()
}

// =====================================================================
// 标题 + deck 区块（用于输入网址 tab 的说明文案）
// =====================================================================
@Composable
private fun HbDeck(title: String, deck: String) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Hb.colors.paper),
    ) {
        // Padding sits inside the paper-coloured column, so the background spans the full width
        // while the text is inset.
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
            Text(text = title, style = Hb.type.datelineDate, color = Hb.colors.ink)
            Spacer(Modifier.height(10.dp))
            Text(text = deck, style = Hb.type.datelineQuote, color = Hb.colors.ink2)
        }
        HbRule()
    }
}

/**
 * The pattern gives output such as "3 月 5 日 09:07", with a 24-hour clock and no year. One instance
 * is created at file level with the locale current at that time, and every preview shares it.
 */
private val PREVIEW_TIME = SimpleDateFormat("M 月 d 日 HH:mm", Locale.getDefault())
