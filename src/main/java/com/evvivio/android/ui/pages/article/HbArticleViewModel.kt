package com.evvivio.android.ui.pages.article

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.offline.OfflineArticleSaver
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.remote.ArticleExtractor
import com.evvivio.android.data.remote.FullTextFetcher
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.MD5Util
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

// ---- 外链临时文章 ------------------------------------------------------------
// feed id 为 "external" 即外链标记。

private const val EXTERNAL_FEED_ID = "external"
private const val EXTERNAL_ID_PREFIX = "external-"

/** Receiver's values win where present; missing ones are taken from [page]. */
internal fun ExternalHead.fillMissingFrom(page: ExternalHead?): ExternalHead = ExternalHead(
    title = title ?: page?.title,
    image = image ?: page?.image,
    site = site ?: page?.site,
    publishedAt = publishedAt ?: page?.publishedAt
)

/** Metadata carried by the seed; blank fields become null. */
internal fun headOfSeed(seed: HbArticleSeed): ExternalHead = ExternalHead(
    title = seed.title.ifBlank { null },
    image = seed.image.ifBlank { null },
    site = seed.source.ifBlank { null },
    publishedAt = parseSeedTime(seed.time)
)

/**
 * Metadata extracted from the fetched page. Used to fill fields the seed leaves blank.
 */
internal fun headOfPage(html: String, link: String): ExternalHead = ExternalHead(
    title = ArticleMeta.headTitle(html),
    image = ArticleMeta.coverImage(html, link),
    site = ArticleMeta.siteName(html),
    publishedAt = ArticleMeta.publishedAt(html)
)

/** 解析 "yyyy-MM-dd HH:mm:ss" 时间戳；失败返回 null。 */
private fun parseSeedTime(raw: String): Long? = try {
    // A new formatter each call, since SimpleDateFormat is not thread-safe. Parsed in the default
    // time zone.
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(raw)?.time
} catch (e: Exception) {
    // A blank or malformed time throws, so such seeds get no publish time.
    null
}

internal fun externalFeed(seed: HbArticleSeed, md5: String): RssFeed? {
    // Without a source name or a logo there is nothing to show for the feed.
    if (seed.source.isBlank() && seed.logo.isBlank()) return null
    return RssFeed(
        id = EXTERNAL_FEED_ID,
        title = seed.source,
        null,
        feedUrl = seed.link,
        urlMd5 = md5,
        null,
        imageUrl = seed.logo.ifBlank { null }
    )
}

/** Host of [link] without a leading "www."; "原文" when it can't be determined. */
internal fun hostOf(link: String): String =
    runCatching { URI(link).host?.removePrefix("www.") }.getOrNull().orEmpty().ifBlank { "原文" }

/**
 * Backs the article detail screen.
 *
 * An article with a local row is read from [RssRepository]. An article without one is
 * fetched live from its original site and extracted.
 *
 * Either way the result is the same [Article] shape.
 */
@HiltViewModel
class HbArticleViewModel @Inject constructor(
    private val rssRepository: RssRepository,
    private val fullTextFetcher: FullTextFetcher,
    private val offlineArticleSaver: OfflineArticleSaver,
    @ApplicationContext private val appContext: Context
) : ViewModel() {
    private val _article = MutableStateFlow<Article?>(null)
    val article: StateFlow<Article?> = _article.asStateFlow()

    private val _feed = MutableStateFlow<RssFeed?>(null)
    val feed: StateFlow<RssFeed?> = _feed.asStateFlow()

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    /** State of the full-text fetch for the current article. */
    private val _fullText = MutableStateFlow<FullTextState>(FullTextState.Idle)
    val fullText: StateFlow<FullTextState> = _fullText.asStateFlow()

    private var loadJobStarted = false

    fun load(seed: HbArticleSeed) {
        // Runs once per instance; later calls, even with another seed, are ignored. The flag is
        // set before the blank check, so a blank seed also locks it.
        if (loadJobStarted) return
        loadJobStarted = true
        if (seed.link.isBlank()) {
            // A blank link leaves article null and only clears loading.
            _loading.value = false
            return
        }

        viewModelScope.launch {
            _loading.value = true
            val linkMd5 = MD5Util.generateMD5(seed.link)

            // Prefer a stored row for this link; without one the article is loaded as external.
            val stored = runCatching { rssRepository.getArticleByLinkMd5(linkMd5) }.getOrNull()
            if (stored == null) {
                loadExternal(seed, linkMd5)
                return@launch
            }

            _article.value = stored
            _feed.value = runCatching { rssRepository.getFeedById(stored.feedId) }.getOrNull()
            // Cleared before marking read and the full-text fetch, so the stored article shows
            // without waiting on either.
            _loading.value = false
            // Opening an article marks it read.
            runCatching { rssRepository.markArticleAsRead(stored.id) }
            maybeFetchFullText(stored)
        }
    }

    /**
     * Loads an article that has no local row: the page is fetched and extracted, and the
     * seed's own head data fills what the page does not supply.
     */
    private suspend fun loadExternal(seed: HbArticleSeed, linkMd5: String) {
        _fullText.value = FullTextState.Fetching

        // Extraction and the head parse run on Default, never on Main.
        val body = runCatching { fullTextFetcher.fetch(seed.link) }.getOrNull()
        val extracted = body?.let {
            withContext(Dispatchers.Default) {
                // If either the extraction or the head parse throws, both are dropped, and the
                // head comes from the seed alone.
                runCatching { ArticleExtractor.extract(it, seed.link) to headOfPage(it, seed.link) }.getOrNull()
            }
        }

        val content = extracted?.first
        val head = headOfSeed(seed).fillMissingFrom(extracted?.second)
        val site = hostOf(seed.link)
        _article.value = Article(
            id = "$EXTERNAL_ID_PREFIX$linkMd5",
            feedId = EXTERNAL_FEED_ID,
            title = head.title ?: site,
            description = null,
            content = content,
            link = seed.link,
            linkMd5 = linkMd5,
            publishDate = head.publishedAt?.let(::Date) ?: Date(),
            imageUrl = head.image,
            // content carries the body; it is rendered as HTML, so it counts as full text.
            isFullyLoaded = content != null
        )
        _feed.value = externalFeed(seed, linkMd5)
        _loading.value = false
        // No content means the fetch or the extraction failed.
        _fullText.value = if (content != null) FullTextState.Idle else FullTextState.Failed
    }

    /**
     * Fetch and extract the original article's text. [attempted] keeps a link from being
     * fetched again once a fetch has run for it.
     */
    private fun maybeFetchFullText(article: Article) {
        if (article.link in attempted) return
        if (!shouldFetchFullText(article)) return

        viewModelScope.launch {
            fetchFullText(article)
            // Recorded only after the fetch returns, whether it succeeded or failed; a cancelled
            // fetch throws first, so its link stays eligible for another try.
            attempted.add(article.link)
        }
    }

    private suspend fun fetchFullText(article: Article) {
        _fullText.value = FullTextState.Fetching

        // A failed fetch is an expected outcome, not an error, so decline to throw. But the
        // catch must not swallow cancellation, which is how a coroutine is cancelled and
        // which needs to propagate.
        val html = try {
            fullTextFetcher.fetch(article.link)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }

        if (html == null) {
            // Nothing was fetched.
            _fullText.value = FullTextState.Failed
            return
        }

        // Extraction is heavy, so it runs on Default regardless of what the caller happens
        // to be dispatched on.
        val extracted = withContext(Dispatchers.Default) {
            try {
                ArticleExtractor.extract(html, article.link)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        }

        if (extracted == null) {
            // The page gave no extractable article.
            _fullText.value = FullTextState.Failed
            return
        }

        // Persist so it is never fetched again.
        runQuietly { rssRepository.updateArticleContent(article.id, extracted) }

        // Built from the current screen value rather than the passed article, so edits made since
        // the launch, like the favorite flag, are kept.
        val withContent = _article.value?.copy(content = extracted, isFullyLoaded = true)
        // Replace the published-at fallback with the page's date, but only when the stored
        // date was a fallback. An article the feed dated keeps its date.
        val publishDate = ArticleMeta.publishedAt(html)
        // Example: publish 10:00:30 against fetch 10:00:00 is a 30_000 ms gap, under 60_000, so
        // the page date replaces it; a 2-minute gap keeps the feed's date.
        val update = if (publishDate != null && article.isDateFallback()) {
            // A failed date write still leaves the new date on screen.
            runQuietly { rssRepository.updateArticlePublishDate(article.id, publishDate) }
            withContent?.copy(publishDate = Date(publishDate))
        } else {
            withContent
        }
        _article.value = update
        // Cleared only once the text is in hand, not when the request starts.
        _fullText.value = FullTextState.Idle
    }

    private suspend fun runQuietly(block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed cache write costs a refetch next time, nothing more.
        }
    }

    /**
     * A publish date within a minute of the fetch date is taken to be a fallback stamp
     * rather than the article's real date.
     */
    private fun Article.isDateFallback(): Boolean =
        kotlin.math.abs(publishDate.time - fetchDate.time) < DATE_FALLBACK_WINDOW_MS

    /** Whether the article's own text is too short to be the whole article. */
    private fun shouldFetchFullText(article: Article): Boolean {
        // With the setting off, no full-text fetch happens.
        if (!HbSettings.autoFullText(appContext)) return false
        // An article whose loading failed is not fetched again.
        if (article.loadingFailed) return false
        // A feed that ships enough text of its own needs no fetch. Text that can't be read counts
        // as none.
        return HbArticleContent.charCount(
            runCatching { HbArticleContent.plainText(article.content ?: article.description) }.getOrDefault("")
        ) < MIN_FEED_CHARS
    }

    /** Flips the favorite flag on screen and in the repository. */
    fun toggleFavorite() {
        val current = _article.value ?: return
        val next = !current.isFavorite
        // The screen flips at once, without waiting for the repository write.
        _article.value = current.copy(isFavorite = next)

        viewModelScope.launch {
            runCatching { rssRepository.toggleArticleFavorite(current.id, next) }
        }
        // A newly favorited article is saved for offline reading.
        if (next) {
            // Only favoriting saves offline; unfavoriting leaves any saved copy untouched.
            offlineArticleSaver.saveForOfflineAsync(current)
        }
    }

    private companion object {
        /** Largest gap between publish and fetch date that still counts as a fallback date. */
        const val DATE_FALLBACK_WINDOW_MS = 60_000L

        /**
         * Lives in the companion, so it is shared by every instance for the life of the process; a
         * link tried once stays skipped when the screen is reopened.
         */
        val attempted: MutableSet<String> = mutableSetOf()

        /** Below this many characters the feed's own text is not taken to be the whole article. */
        const val MIN_FEED_CHARS = 400
    }
}
