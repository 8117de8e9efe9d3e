/*
 * Shows one article, loaded from the route's seed, with a favourite toggle, an AI sheet (summary
 * or translation) and a sheet of link and report actions. State comes from two view models as
 * lifecycle-aware flows; the article's HTML is turned into display blocks and plain text, and both
 * are recomputed only when that HTML changes. The AI actions put the page into mode 1, which
 * inserts the AI panel between the header and the body. Video blocks get an inline player whose
 * seek bar and lifecycle pause are handled locally. copyLink and openInBrowser are the platform
 * helpers for clipboard and browser.
 */
package com.evvivio.android.ui.pages.article

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbMetaLine
import com.evvivio.android.ui.design.HbSheet
import com.evvivio.android.ui.design.HbSheetItem
import com.evvivio.android.ui.design.HbSheetNote
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import com.evvivio.android.ui.screens.article.AiAssistState
import com.evvivio.android.ui.screens.article.ArticleAiAssistViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.delay

/** Copies [link] to the clipboard. */
internal fun copyLink(context: Context, link: String) {
    // The "link" label is only the clip's description; the clipboard content is the link text
    // itself.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("link", link))
}

/** Opens [link] in an external browser. */
internal fun openInBrowser(context: Context, link: String) {
    // FLAG_ACTIVITY_NEW_TASK lets this be started from a context that is not an Activity, where
    // Android requires a new task.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/**
 * 文章页：正文块、收藏、AI 摘要/翻译与更多操作。
 * mode 0 shows the article body; 1 shows the AI result above it.
 */
@Composable
fun HbArticlePage(
    navController: NavController,
    seed: HbArticleSeed,
    viewModel: HbArticleViewModel = hiltViewModel(),
    aiViewModel: ArticleAiAssistViewModel = hiltViewModel(),
) {
    // The context is used by the copy and browser actions and passed down to blocks so embeds can
    // open the browser.
    val context = LocalContext.current
    val article by viewModel.article.collectAsStateWithLifecycle()
    val feed by viewModel.feed.collectAsStateWithLifecycle()
    val loading by viewModel.loading.collectAsStateWithLifecycle()
    val fullText by viewModel.fullText.collectAsStateWithLifecycle()
    val aiState by aiViewModel.state.collectAsStateWithLifecycle()
    val aiResult by aiViewModel.aiResult.collectAsStateWithLifecycle()

    val toast = rememberHbToast()
    val moreSheet = remember { mutableStateOf(false) }
    val aiSheet = remember { mutableStateOf(false) }
    // 0 shows only the body, 1 adds the AI panel; the AI sheet actions receive this state along
    // with aiSheet, and nothing else on the page sets it.
    val mode = remember { mutableIntStateOf(0) }

    // Keyed on the seed, so the load runs once per seed and not on every recomposition.
    LaunchedEffect(seed) { viewModel.load(seed) }

    val current = article
    // Full content is preferred and the description is the fallback; when the article is missing
    // both, html is null.
    val html = current?.content ?: current?.description
    // Keyed on html alone, so a different link with the same html keeps the blocks built for the
    // first one.
    val blocks = remember(html) { HbArticleContent.blocks(html, current?.link) }
    // The plain text fails on some pages; the AI then gets an empty body.
    val plain = remember(html) { runCatching { HbArticleContent.plainText(html) }.getOrDefault("") }

    // A Box so the sheets and the toast are layered over the page column.
    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            HbAppBar(
                divider = true,
                leading = { HbIconBtn(Icons.Default.ArrowBack, "返回", onClick = PopBackStackAction(navController)) },
                trailing = {
                    if (current != null) {
                        // Icon and label both follow isFavorite and change once the article flow
                        // emits the toggled state.
                        HbIconBtn(
                            if (current.isFavorite) Icons.Default.Bookmark else Icons.Outlined.BookmarkBorder,
                            if (current.isFavorite) "取消收藏" else "收藏",
                            onClick = { viewModel.toggleFavorite() },
                        )
                        // The favourite and AI buttons appear only after an article has loaded;
                        // the More button is always shown.
                        HbIconBtn(Icons.Default.AutoAwesome, "AI", onClick = { aiSheet.value = true })
                    }
                    HbIconBtn(Icons.Default.MoreHoriz, "更多", onClick = OpenMoreSheetAction(moreSheet))
                },
            )
            // Loading is checked first, so "not found" appears only once loading has finished with
            // no article.
            when {
                loading -> HbStateView("正在加载…")
                current == null -> HbStateView("文章不存在")
                else -> LazyColumn(Modifier.fillMaxSize().padding(horizontal = HbDimens.band)) {
                    item {
                        Text(current.title, color = Hb.colors.ink, style = Hb.type.articleTitle,
                            modifier = Modifier.padding(top = HbDimens.gap18, bottom = HbDimens.gap10))
                        // The unread dot is turned off here; the time is formatted with
                        // ARTICLE_TIME_FMT as date plus 24-hour time.
                        HbMetaLine(
                            feed = feed,
                            isRead = current.isRead,
                            time = ARTICLE_TIME_FMT.format(current.publishDate),
                            showUnreadDot = false,
                        )
                    }
                    // In mode 1 the AI panel is inserted between the header and the body blocks.
                    if (mode.intValue == 1) item { AiPanel(aiState, aiResult) }
                    // The full-text fetch shows a note above the body while fetching or after
                    // failing; Idle adds nothing.
                    when (fullText) {
                        FullTextState.Fetching -> item { HbSheetNote("正在获取全文…") }
                        FullTextState.Failed -> item { HbSheetNote("全文获取失败，显示摘要内容") }
                        FullTextState.Idle -> {}
                    }
                    // Each parsed block becomes one lazy item rendered by ArticleBlock.
                    items(blocks) { block -> ArticleBlock(block, context) }
                    // Bottom spacer so the last block does not sit flush against the screen edge.
                    item { Box(Modifier.height(HbDimens.gap32)) }
                }
            }
        }

        HbSheet(open = aiSheet.value, onDismiss = { aiSheet.value = false }, title = "AI 助手") {
            // Both AI actions receive the plain text, which is "" when extraction threw, along
            // with the sheet and mode states.
            HbSheetItem("AI 摘要", onClick = SummarizeAction(current, aiSheet, mode, aiViewModel, plain))
            HbSheetItem("翻译全文", onClick = TranslateAction(current, aiSheet, mode, aiViewModel, plain))
        }
        HbSheet(open = moreSheet.value, onDismiss = { moreSheet.value = false }) {
            // The copy and browser actions receive the possibly null current article, so they can
            // be tapped before it loads.
            HbSheetItem("复制链接", onClick = CopyLinkAction(current, moreSheet, context, toast))
            HbSheetItem("在浏览器中打开", onClick = OpenInBrowserAction(current, moreSheet, context))
            // The font-size and report items receive only the toast and the sheet state, not the
            // article.
            HbSheetItem("字号", onClick = FontSizeHintAction(toast, moreSheet))
            HbSheetItem("举报", danger = true, onClick = ReportSubmittedAction(toast, moreSheet))
        }
        // Declared last in the Box, so it draws over everything declared before it, aligned to the
        // bottom centre.
        HbToastHost(toast, Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * One shared formatter; its locale is read when this file's properties are initialised, not on
 * each call.
 */
private val ARTICLE_TIME_FMT = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

/** AI 结果面板：生成中显示已到的文字，失败显示 VM 给出的消息。 */
@Composable
private fun AiPanel(state: AiAssistState, result: String) {
    // Initial maps to an empty panel; Loading shows the text streamed so far or a placeholder;
    // Success prefers the streamed result over the state's message; Error shows only the message.
    val text = when (state) {
        AiAssistState.Initial -> ""
        AiAssistState.Loading -> result.ifEmpty { "AI 正在生成…" }
        is AiAssistState.Success -> result.ifEmpty { state.message }
        is AiAssistState.Error -> state.message
    }
    Text(
        text,
        modifier = Modifier.fillMaxWidth().padding(vertical = HbDimens.gap14)
            .background(Hb.colors.paper2).padding(HbDimens.gap14),
        color = Hb.colors.ink2,
        style = Hb.type.prose,
    )
    // The cache note is shown only for a successful result that the state marks as cached.
    if (state is AiAssistState.Success && state.isCached) HbSheetNote("已从缓存读取")
}

@Composable
private fun ArticleBlock(block: HbBlock, context: Context) {
    // Every block shares the same vertical spacing; quote and code blocks add their own padding on
    // top of it.
    val pad = Modifier.padding(vertical = HbDimens.gap6)
    when (block) {
        is HbBlock.Para -> Text(block.text, pad, color = Hb.colors.ink, style = Hb.type.prose)
        is HbBlock.Head -> Text(block.text, pad, color = Hb.colors.ink, style = Hb.type.headline)
        is HbBlock.Quote -> Text(block.text, pad.padding(start = HbDimens.gap14), color = Hb.colors.ink2, style = Hb.type.prose)
        is HbBlock.Code -> Text(block.text, pad.fillMaxWidth().background(Hb.colors.paper2).padding(HbDimens.gap10),
            color = Hb.colors.ink, style = Hb.type.meta)
        is HbBlock.ListBlock -> Column(pad) {
            // Ordered lists number from 1, so the item at index 0 is shown as "1. text"; unordered
            // items get a bullet.
            block.items.forEachIndexed { i, it ->
                Text(if (block.ordered) "${i + 1}. $it" else "• $it", color = Hb.colors.ink, style = Hb.type.prose)
            }
        }
        is HbBlock.Image -> Column(pad) {
            // FillWidth scales the image to the column width and keeps its aspect ratio, so its
            // height follows the picture.
            AsyncImage(block.url, block.caption, Modifier.fillMaxWidth(), contentScale = ContentScale.FillWidth)
            block.caption?.let { Text(it, color = Hb.colors.ink3, style = Hb.type.meta) }
        }
        is HbBlock.Video -> Column(pad) {
            // Videos use the inline player; the caption, when present, goes below it.
            HbInlinePlayer(block.url, block.poster)
            block.caption?.let { Text(it, color = Hb.colors.ink3, style = Hb.type.meta) }
        }
        is HbBlock.Embed -> Text(
            "▶ ${HbArticleContent.videoPlatform(block.url) ?: block.caption ?: block.url}",
            pad.fillMaxWidth().background(Hb.colors.paper2).clickable { openInBrowser(context, block.url) }
                .padding(HbDimens.gap14),
            color = Hb.colors.accent, style = Hb.type.body,
        )
    }
}

/**
 * 内嵌视频：点封面开始播放；页面暂停时暂停播放，离开组合时停止；下方进度条可点按或拖动跳转。
 */
@Composable
private fun HbInlinePlayer(url: String, poster: String?) {
    // No VideoView exists until the play icon is tapped; before that only the poster is drawn.
    var playing by remember { mutableStateOf(false) }
    // Set from inside the AndroidView factory; both effects below are keyed on it, so they do
    // nothing until the player exists.
    var view by remember { mutableStateOf<VideoView?>(null) }
    // Share of the video played, from 0 to 1, which sets the width of the progress fill.
    var fraction by remember { mutableFloatStateOf(0f) }
    var scrubbing by remember { mutableStateOf(false) }
    val lifecycleOwner = LocalLifecycleOwner.current

    // Re-registers whenever the view or lifecycle owner changes; with no view yet it returns
    // HbInlinePlayerEffectNoop(), otherwise the observer pauses playback on ON_PAUSE and
    // HbInlinePlayerObserverEffect receives the owner and observer.
    DisposableEffect(view, lifecycleOwner) {
        val v = view ?: return@DisposableEffect HbInlinePlayerEffectNoop()
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_PAUSE) v.pause() }
        lifecycleOwner.lifecycle.addObserver(observer)
        HbInlinePlayerObserverEffect(lifecycleOwner, observer)
    }
    // Progress follows playback except while the user scrubs.
    LaunchedEffect(view, scrubbing) {
        val v = view ?: return@LaunchedEffect
        // Because scrubbing is a key, the effect restarts when a scrub begins and skips the loop,
        // then polls again once it ends, so playback never overwrites the user's drag position.
        while (!scrubbing) {
            // The duration check keeps this from dividing by zero or a negative value before the
            // video is prepared; 30000 ms played of 120000 gives 0.25.
            if (v.duration > 0) fraction = v.currentPosition.toFloat() / v.duration
            delay(500)
        }
    }

    Column(Modifier.fillMaxWidth()) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).background(Hb.colors.ink), contentAlignment = Alignment.Center) {
            if (playing) {
                // The factory runs once, storing the VideoView in view; onRelease passes
                // HbInlinePlayerStopPlayback for when the view leaves composition.
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            setVideoURI(Uri.parse(url))
                            // Playback starts only after preparation, so a tap waits for the
                            // stream before anything plays.
                            setOnPreparedListener { start() }
                            view = this
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                    onRelease = HbInlinePlayerStopPlayback,
                )
            } else {
                AsyncImage(poster, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                // Only the icon is clickable; taps elsewhere on the poster do nothing.
                Icon(Icons.Default.PlayArrow, "播放", tint = Hb.colors.paper,
                    modifier = Modifier.clickable { playing = true })
            }
        }
        // The touch area is gap18 tall while the visible track is only meter tall, which gives the
        // thin bar a larger target.
        Box(
            Modifier.fillMaxWidth().height(HbDimens.gap18).pointerInput(Unit) {
                awaitEachGesture {
                    // onScrub flips scrubbing; each fraction moves the bar and seeks to duration
                    // times f, so 0.4 of 120000 ms seeks to 48000 ms; before the player exists
                    // only the bar moves.
                    awaitSeekGesture(
                        onScrub = { scrubbing = it },
                        onScrubFraction = { f ->
                            fraction = f
                            view?.let { v -> if (v.duration > 0) v.seekTo((v.duration * f).toInt()) }
                        },
                    )
                }
            },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The full-width track underneath; the accent fill above it covers the played
            // fraction.
            Box(Modifier.fillMaxWidth().height(HbDimens.meter).background(Hb.colors.rule))
            Box(Modifier.fillMaxWidth(fraction).height(HbDimens.meter).background(Hb.colors.accent))
        }
    }
}
