/*
 * Builds the two onboarding screens: picking interests, then picking recommended feeds. The
 * interests page keeps a set of interest names in local state and passes it to onNext once at
 * least three are picked. The sources page turns that set into grouped recommendations through
 * viewModel.recommend and starts with every recommended feed URL ticked. It shares one
 * MutableState of picked URLs with the import action, and it watches viewModel.importState to show
 * a progress overlay and to call onDone with the imported count once the import finishes. Private
 * helpers draw the step dashes, the pinned bottom bar and the feed rows, and shorten URLs to
 * hosts.
 */
package com.evvivio.android.ui.pages.onboarding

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
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbFonts
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbLabel
import com.evvivio.android.ui.design.HbMonoAvatar
import com.evvivio.android.ui.design.HbPick
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSkeletonRow
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast

/**
 * 引导：选择兴趣。
 * 至少选 3 项才能下一步。
 */
@Composable
fun HbInterestsPage(
    viewModel: HbOnboardingViewModel,
    onNext: (Set<String>) -> Unit,
    onSkip: () -> Unit
) {
    // Both values come from viewModel flows and are collected with lifecycle awareness, so the
    // page recomposes whenever the list or the loading flag changes.
    val interests by viewModel.interests.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    // The selection is held by name and lives only while this page stays in composition, so two
    // interests sharing a name would toggle together.
    var selected by remember { mutableStateOf<Set<String>>(emptySet()) }
    // The same threshold feeds both the "至少" hint and the enabled check on the next button, so
    // changing it here keeps the two in step.
    val min = 3

    Column(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        // 顶栏：跳过
        Row(
            Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weighted spacer takes all free width and pushes the skip button to the right
            // edge.
            Spacer(Modifier.weight(1f))
            HbBtn("跳过", onSkip, variant = HbBtnVariant.Quiet)
        }

        // weight(1f) gives the scrolling middle all the height left between the top bar and
        // FootBar, so the bar stays pinned while the list scrolls.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // 标题区
            Column(Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
                // Index 0 lights the first of the two dashes.
                HbSteps(0)
                Spacer(Modifier.height(20.dp))
                Text("选择\n你的兴趣", color = Hb.colors.ink, style = Hb.type.display)
                Spacer(Modifier.height(10.dp))
                Text(
                    "我们据此推荐订阅源，之后随时可以在「订阅」里调整。",
                    color = Hb.colors.ink2,
                    style = Hb.type.meta.copy(fontSize = 13.5.sp, lineHeight = 22.sp)
                )
            }

            Box(Modifier.padding(horizontal = 20.dp)) {
                HbRule()
            }

            // While loading, five skeleton rows stand in for the list, and any selection already
            // made is kept.
            if (loading) {
                repeat(5) { HbSkeletonRow(Modifier, false) }
            } else {
                Column(Modifier.padding(horizontal = 20.dp)) {
                    interests.forEach { ui ->
                        val on = ui.name in selected
                        // Passing this source with a null indication makes the row clickable
                        // without any pressed-state visual.
                        val interactionSource = remember { MutableInteractionSource() }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable(interactionSource, null) {
                                    // Set minus or plus builds a new Set, and assigning it to the
                                    // state triggers recomposition. For example, tapping B while
                                    // {A, B} is selected leaves {A}.
                                    selected = if (on) selected - ui.name else selected + ui.name
                                }
                                .padding(vertical = 17.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            Text(ui.no, color = Hb.colors.ink3, style = Hb.type.artRail.copy(fontSize = 11.sp))
                            Text(
                                ui.name,
                                modifier = Modifier.weight(1f),
                                color = if (on) Hb.colors.accent else Hb.colors.ink,
                                style = Hb.type.interestName
                            )
                            // The fixed 44dp width with end alignment keeps the counts lined up in
                            // one column across rows.
                            Text(
                                "${ui.count} 源",
                                modifier = Modifier.width(44.dp),
                                color = Hb.colors.ink3,
                                style = Hb.type.artRail.copy(fontSize = 10.5.sp),
                                textAlign = TextAlign.End
                            )
                            HbPick(active = on)
                        }
                        HbRule()
                    }
                }
            }

            Spacer(Modifier.height(24.dp))
        }

        // 底部：计数 + 下一步
        FootBar {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    // The count is split into three Text pieces so that only the number uses the
                    // mono font.
                    Text("已选 ", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                    Text(
                        selected.size.toString(),
                        color = Hb.colors.ink,
                        style = Hb.type.meta.copy(fontSize = 12.sp, fontFamily = HbFonts.mono)
                    )
                    Text(" 个兴趣", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                }
                Text("至少 $min 个", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
            }
            Spacer(Modifier.height(12.dp))
            // The button is enabled only when size >= min: with 2 picked it stays disabled, and
            // with 3 it enables and sends the current set to onNext.
            HbBtn(
                "下一步",
                onClick = { onNext(selected) },
                enabled = selected.size >= min,
                fullWidth = true
            )
        }
    }
}

/**
 * 引导：推荐订阅源（含导入进度）。
 */
@Composable
fun HbSourcesPage(
    viewModel: HbOnboardingViewModel,
    selectedInterests: Set<String>,
    onBack: () -> Unit,
    onDone: (total: Int) -> Unit
) {
    // The toast state is drawn by HbToastHost at the end of the Box, above everything else.
    val toast = rememberHbToast()
    val importState by viewModel.importState.collectAsStateWithLifecycle()
    // An empty selection falls back to every HB_INTERESTS name, so arriving here after a skip
    // still gives recommendations.
    val interestSet = remember(selectedInterests) {
        if (selectedInterests.isEmpty()) HB_INTERESTS.map { it.name }.toSet()
        else selectedInterests
    }
    // recommend runs only when interestSet changes. Each group is a pair of an interest and its
    // feed list, and the pair is destructured below.
    val groups = remember(interestSet) { viewModel.recommend(interestSet) }
    // Flattened across all groups, duplicates included; this full list goes to the import action together
    // with the picked URLs.
    val allFeeds = remember(groups) { groups.flatMap { it.second } }
    // Keyed on groups, so a new set of recommendations resets the picks to every URL. Because this
    // is a set, duplicate URLs collapse: three feeds where two share a URL start with a picked
    // count of 2.
    val pickedUrls = remember(groups) { mutableStateOf(allFeeds.map { it.feedUrl }.toSet()) }
    // The delegated var reads and writes the same MutableState that is handed to the import
    // action, so the action sees the picks as they currently stand.
    var picked by pickedUrls

    // The effect is keyed on finished and reruns when that flag flips. If importState is already
    // finished when the page enters composition, onDone fires at once.
    LaunchedEffect(importState.finished) {
        if (importState.finished) onDone(importState.imported)
    }

    // A Box is used so that the progress overlay and the toast host stack on top of the page
    // column.
    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().height(56.dp).padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                HbIconBtn(Icons.Default.ArrowBack, "返回上一步", onClick = { onBack() })
                Spacer(Modifier.weight(1f))
                HbBtn(
                    "换一批",
                    onClick = { toast.show("已为你换一批推荐源") },
                    variant = HbBtnVariant.Quiet
                )
            }

            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                Column(Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
                    HbSteps(1)
                    Spacer(Modifier.height(20.dp))
                    Text("为你推荐\n这些源", color = Hb.colors.ink, style = Hb.type.display)
                    Spacer(Modifier.height(10.dp))
                    Text(
                        "根据你选的兴趣生成。取消勾选即可跳过，之后随时可以增减。",
                        color = Hb.colors.ink2,
                        style = Hb.type.meta.copy(fontSize = 13.5.sp, lineHeight = 22.sp)
                    )
                }
                Box(Modifier.padding(horizontal = 20.dp)) {
                    HbRule()
                }

                // Each group gets a header with the interest name and its feed count, followed by
                // its rows.
                groups.forEach { (interest, feeds) ->
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 26.dp, bottom = 9.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        HbLabel(interest.name)
                        Spacer(Modifier.weight(1f))
                        Text(
                            "${feeds.size} 个源",
                            color = Hb.colors.ink3,
                            style = Hb.type.artRail.copy(fontSize = 11.sp)
                        )
                    }
                    Column(Modifier.padding(horizontal = 20.dp)) {
                        feeds.forEach { feed ->
                            val on = feed.feedUrl in picked
                            HbSourcePickRow(
                                title = feed.title.trim(),
                                desc = hostOf(feed.feedUrl),
                                active = on,
                                onClick = { picked = if (on) picked - feed.feedUrl else picked + feed.feedUrl }
                            )
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }

            // 底部：计数 + 开始导入
            FootBar {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Text("已选 ", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                        // This shows the number of distinct picked URLs, which can be smaller than
                        // the number of rows listed.
                        Text(
                            picked.size.toString(),
                            color = Hb.colors.ink,
                            style = Hb.type.meta.copy(fontSize = 12.sp, fontFamily = HbFonts.mono)
                        )
                        Text(" 个订阅源", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                    }
                    Text("可随时增减", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                }
                Spacer(Modifier.height(12.dp))
                // Disabled while an import is running so the import cannot start a second time, and
                // also when no feed is ticked.
                HbBtn(
                    "完成，开始阅读",
                    onClick = HbSourcesPageImportAction(viewModel, allFeeds, pickedUrls),
                    enabled = picked.isNotEmpty() && !importState.running,
                    fullWidth = true
                )
            }
        }

        // 导入进度遮罩
        if (importState.running) {
            // The overlay is drawn after the Column inside the Box, so it covers the whole page
            // while running is true.
            Box(
                Modifier.fillMaxSize().background(Color(0xB314120F)),
                contentAlignment = Alignment.Center
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    CircularProgressIndicator(
                        color = Hb.colors.accent,
                        strokeWidth = 2.dp
                    )
                    Spacer(Modifier.height(16.dp))
                    // done and total are read straight from importState on each recomposition, so
                    // the label follows the import's progress.
                    Text(
                        "正在导入 ${importState.done}/${importState.total}",
                        color = Hb.colors.ink,
                        style = Hb.type.body
                    )
                }
            }
        }

        // The toast host comes last so its messages draw above the import overlay.
        HbToastHost(toast, Modifier.fillMaxSize())
    }
}

// ── 内部组件 ────────────────────────────────────────────────────────────────

/** 引导进度点：2 段短横 */
@Composable
private fun HbSteps(activeIndex: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // Exactly two dashes are drawn. An activeIndex outside 0..1 leaves both in the ruleStrong
        // color.
        repeat(2) { i ->
            val c = if (i == activeIndex) Hb.colors.accent else Hb.colors.ruleStrong
            Box(Modifier.width(22.dp).height(1.5.dp).background(c))
        }
    }
}

/** 底部固定栏（顶一条细分隔线）。 */
@Composable
private fun FootBar(content: @Composable () -> Unit) {
    // navigationBarsPadding keeps the button clear of the system navigation bar, and the paper
    // background hides the scrolled content behind the bar.
    Column(
        Modifier.fillMaxWidth().background(Hb.colors.paper).navigationBarsPadding()
    ) {
        HbRule()
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 16.dp)) {
            content()
        }
    }
}

/**
 * Draws one tickable feed row followed by its own HbRule, so a caller only needs to stack rows in
 * a Column. The row has no ripple because its indication is null.
 */
@Composable
private fun HbSourcePickRow(
    title: String,
    desc: String?,
    active: Boolean,
    onClick: () -> Unit
) {
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(interactionSource, null, onClick = onClick)
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The avatar shows the first character of the title, or "·" when the title is empty.
        HbMonoAvatar(title.firstOrNull()?.toString() ?: "·", size = 38.dp)
        Column(Modifier.weight(1f)) {
            Text(title, color = Hb.colors.ink, style = Hb.type.rowItemName, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The spacer and the second line appear only when desc is non-null, so a row without a
            // description is a single line.
            if (desc != null) {
                Spacer(Modifier.height(2.dp))
                Text(desc, color = Hb.colors.ink3, style = Hb.type.rowItemDesc, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        HbPick(active = active)
    }
    HbRule()
}

/** 去掉协议头，取主机部分（到第一个 '/' 或 '?' 为止）。 */
private fun hostOf(url: String): String =
    url.removePrefix("https://").removePrefix("http://").substringBefore('/').substringBefore('?')
