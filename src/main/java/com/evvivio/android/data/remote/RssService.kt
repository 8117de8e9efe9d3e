package com.evvivio.android.data.remote

import com.rometools.rome.feed.synd.SyndEntry
import com.rometools.rome.feed.synd.SyndFeed
import com.rometools.rome.io.FeedException
import com.rometools.rome.io.SyndFeedInput
import com.rometools.rome.io.XmlReader
import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

const val HTML_NOT_FEED_ERROR = "该地址返回的是网页而不是订阅源，请确认网址是否为 RSS 地址"

fun alternateFeedUrl(url: String): String? {
    return when {
        url.startsWith("https://www.") -> "https://${url.removePrefix("https://www.")}"
        url.startsWith("http://www.") -> "http://${url.removePrefix("http://www.")}"
        url.startsWith("https://") -> "https://www.${url.removePrefix("https://")}"
        url.startsWith("http://") -> "http://www.${url.removePrefix("http://")}"
        else -> null
    }
}

/**
 * Only the HTML-page error and 401, 403, 404 or 410 count as address problems, so server errors,
 * timeouts and parse failures are never retried, and null is not a problem.
 */
fun isFeedUrlProblem(error: String?): Boolean {
    if (error == null) return false
    return error == HTML_NOT_FEED_ERROR ||
        error.startsWith("HTTP 404") ||
        error.startsWith("HTTP 401") ||
        error.startsWith("HTTP 403") ||
        error.startsWith("HTTP 410")
}

/**
 * 负责从远程 URL 抓取 RSS/Atom 订阅源并解析成条目列表。
 */
@Singleton
class RssService @Inject constructor(
    okHttpClient: OkHttpClient,
) {
    // 复用注入客户端的连接池/拦截器，另加整次调用(callTimeout)超时上限。
    private val client: OkHttpClient = okHttpClient.newBuilder()
        .callTimeout(FEED_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        .build()

    /**
     * 一次订阅抓取的结果。[feed] 非空即成功；[notModified] 表示服务端以 304
     * 应答（内容与上次校验器一致，调用方应沿用本地文章、仅刷新校验器）；
     * 否则 [error] 描述失败原因。[etag]/[lastModified] 是新的缓存校验器，
     * 来自本次响应或（304 时）沿用上次的值。
     */
    data class FeedFetch(
        val feed: SyndFeed? = null,
        val etag: String? = null,
        val lastModified: String? = null,
        val notModified: Boolean = false,
        val error: String? = null,
    )

    /**
     * 抓取订阅源；若 [etag]/[lastModified] 非空则发送 If-None-Match /
     * If-Modified-Since 条件请求，源未变时服务端返回 304。
     *
     * 若直接抓取得到的不是可识别的订阅源，会再尝试一个后备订阅地址；
     * 后备地址也失败时返回首次抓取的结果。
     */
    suspend fun fetchFeed(feedUrl: String, etag: String? = null, lastModified: String? = null): FeedFetch {
        val first = fetchFeedOnce(feedUrl, etag, lastModified)
        // A 304 has no feed but also no error, so it is returned here as it is.
        if (first.feed != null || !isFeedUrlProblem(first.error)) return first
        val alt = alternateFeedUrl(feedUrl) ?: return first
        val retry = fetchFeedOnce(alt, etag, lastModified)
        // When the retry also fails, the first result is kept, so the error refers to the address
        // the caller gave.
        return if (retry.feed != null) retry else first
    }

    /** 对单个地址发起一次订阅抓取（不做后备候选重试）。 */
    private suspend fun fetchFeedOnce(feedUrl: String, etag: String?, lastModified: String?): FeedFetch =
        withContext(Dispatchers.IO) {
        try {
            val requestBuilder = Request.Builder()
                .url(feedUrl)
                .header("User-Agent", FEED_UA)
                // 告诉服务器我们期望的是 RSS，而不是 HTML 页面
                .header("Accept", ACCEPT)
                .header("Accept-Language", "zh-CN,zh;q=0.9,en;q=0.8")
            // Blank validators are not sent, so a first fetch with nothing stored is
            // unconditional.
            if (!etag.isNullOrBlank()) requestBuilder.header("If-None-Match", etag)
            if (!lastModified.isNullOrBlank()) requestBuilder.header("If-Modified-Since", lastModified)
            val request = requestBuilder.build()

            client.newCall(request).execute().use { response ->
                when {
                    // A 304 has no body, so the caller's own validators are passed back and can be
                    // stored again unchanged.
                    response.code == 304 -> FeedFetch(notModified = true, etag = etag, lastModified = lastModified)
                    // This format, for example "HTTP 404", is what isFeedUrlProblem and
                    // describeError match by prefix.
                    !response.isSuccessful -> FeedFetch(error = "HTTP ${response.code}")
                    else -> {
                        // The whole body is read into memory before use closes the response, since
                        // both the HTML check and the parser need the bytes.
                        val body = response.body?.bytes()
                        if (body == null) {
                            FeedFetch(error = "响应为空")
                        } else if (looksLikeHtmlPage(body)) {
                            // 识别出是网页就直接给出明确文案，而不是交给解析器。
                            FeedFetch(error = HTML_NOT_FEED_ERROR)
                        } else {
                            FeedFetch(
                                feed = parse(body, response.header("Content-Type")),
                                etag = response.header("ETag"),
                                lastModified = response.header("Last-Modified"),
                            )
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // Network errors, the 30-second call timeout and ROME parse errors all end here as an
            // error string, with a generic message when the exception has none.
            FeedFetch(error = e.message ?: "抓取失败")
        }
    }

    /**
     * Summary built by fetchFeedDetails; latestTitle and latestDate come from the first entry in
     * feed order, which is not sorted by date here.
     */
    data class FeedInfo(
        val title: String? = null,
        val description: String? = null,
        val websiteUrl: String? = null,
        val imageUrl: String? = null,
        val feedType: String? = null,
        val entryCount: Int = 0,
        val latestTitle: String? = null,
        val latestDate: Date? = null,
    )

    /**
     * 获取订阅源详细信息并返回摘要。沿用 [fetchFeed] 的后备地址重试逻辑；
     * 仍失败时抛出 [FeedResolveException]（消息为用户可读文案）。
     */
    @Throws(FeedResolveException::class)
    suspend fun fetchFeedDetails(feedUrl: String): FeedInfo {
        val fetch = fetchFeed(feedUrl)
        val feed = fetch.feed ?: throw FeedResolveException(describeError(fetch.error))
        return FeedInfo(
            title = feed.title,
            description = feed.description,
            websiteUrl = feed.link,
            imageUrl = feed.image?.url,
            feedType = feed.feedType,
            entryCount = feed.entries.size,
            latestTitle = feed.entries.firstOrNull()?.title,
            latestDate = feed.entries.firstOrNull()?.publishedDate,
        )
    }

    /** 抓取订阅源并返回文章条目；失败返回空列表。 */
    suspend fun fetchFeedArticles(feedUrl: String, loadFullContent: Boolean = false): List<RssItem> {
        // Any failure, including a 304, gives an empty list, so callers cannot tell an empty feed
        // from a failed fetch.
        val feed = fetchFeed(feedUrl).feed ?: return emptyList()
        return toRssItems(feed, loadFullContent)
    }

    /** 把解析后的 [SyndFeed] 条目转换成 [RssItem] 列表。 */
    fun toRssItems(feed: SyndFeed, loadFullContent: Boolean): List<RssItem> =
        feed.entries.map { if (loadFullContent) entryToRssItem(it) else entryToBasicRssItem(it) }

    @Throws(FeedException::class, IOException::class)
    private fun parse(bytes: ByteArray, contentType: String?): SyndFeed {
        // Example: the Content-Type text/xml; charset="GBK" yields GBK. An unknown name makes
        // Charset.forName throw, and runCatching turns that into null.
        val charset = CHARSET_RE.find(contentType ?: "")
            ?.groupValues?.get(1)
            ?.let { runCatching { Charset.forName(it) }.getOrNull() }
        return if (charset != null) {
            SyndFeedInput().build(InputStreamReader(bytes.inputStream(), charset))
        } else {
            // Without a usable charset in the header, ROME's XmlReader works out the encoding from
            // the bytes themselves.
            SyndFeedInput().build(XmlReader(bytes.inputStream()))
        }
    }

    /** 解析后的 RSS 条目。 */
    data class RssItem(
        val id: String? = null,
        val title: String? = null,
        val description: String? = null,
        val content: String? = null,
        val link: String? = null,
        val author: String? = null,
        val publishDate: Date? = null,
        val imageUrl: String? = null,
        val categories: List<String> = emptyList(),
        val isFullyLoaded: Boolean = false,
    )

    /**
     * When the entry has no URI, a random UUID is used, so the item gets a new id on every parse
     * and can later be matched only by link.
     */
    private fun entryToRssItem(entry: SyndEntry): RssItem = RssItem(
        id = entry.uri ?: UUID.randomUUID().toString(),
        title = entry.title,
        description = entry.description?.value,
        content = entry.contents.firstOrNull()?.value,
        link = entry.link,
        author = entry.author,
        publishDate = entry.publishedDate,
        imageUrl = extractImageFromContent(entry),
        categories = entry.categories.map { it.name },
    )

    /** 基础条目解析：只提取摘要内容，不提取正文与图片。 */
    private fun entryToBasicRssItem(entry: SyndEntry): RssItem = RssItem(
        id = entry.uri ?: UUID.randomUUID().toString(),
        title = entry.title,
        description = entry.description?.value,
        content = null,
        link = entry.link,
        author = entry.author,
        publishDate = entry.publishedDate,
        imageUrl = null,
        categories = entry.categories.map { it.name },
    )

    /**
     * Takes the src of the first img tag with a quoted src, searching the content or, when there
     * is none, the description. For example, <img class="a" src='b.png'> gives b.png, while an
     * unquoted src gives null.
     */
    private fun extractImageFromContent(entry: SyndEntry): String? {
        val content = entry.contents.firstOrNull()?.value ?: entry.description?.value ?: return null
        val match = Regex("""<img[^>]+src\s*=\s*['"]([^'"]+)['"]""").find(content)
        return match?.groupValues?.get(1)
    }

    // ---- 全文加载 ----

    /** 为指定的文章条目填充完整内容（含图片提取）。 */
    suspend fun fillFullContents(items: List<RssItem>, feedUrl: String): List<RssItem> =
        withContext(Dispatchers.IO) {
            if (items.isEmpty()) return@withContext emptyList()
            // The whole feed is downloaded again, and either a thrown error or a missing feed
            // gives an empty result.
            val feed = runCatching { fetchFeed(feedUrl).feed }.getOrNull() ?: return@withContext emptyList()
            // Items whose entry has left the feed, or whose entry has a blank content and
            // description, are dropped, so the result can be shorter than the input.
            items.mapNotNull { item ->
                val entry = feed.entries.find { it.uri == item.id || it.link == item.link }
                    ?: return@mapNotNull null
                val content = entry.contents.firstOrNull()?.value
                    ?: entry.description?.value
                if (content.isNullOrBlank()) return@mapNotNull null
                item.copy(
                    content = content,
                    imageUrl = extractImageFromContent(entry),
                    isFullyLoaded = true,
                )
            }
        }

    /** 为单个文章条目加载完整内容。 */
    suspend fun loadFullArticleContent(basicItem: RssItem, feedUrl: String): RssItem =
        withContext(Dispatchers.IO) {
            if (basicItem.isFullyLoaded) return@withContext basicItem
            try {
                val feed = fetchFeed(feedUrl).feed ?: return@withContext basicItem
                val entry = feed.entries.find { it.uri == basicItem.id || it.link == basicItem.link }
                    ?: return@withContext basicItem
                // Unlike fillFullContents, this marks the item loaded even when both content and
                // description are null.
                basicItem.copy(
                    content = entry.contents.firstOrNull()?.value ?: entry.description?.value,
                    imageUrl = extractImageFromContent(entry),
                    isFullyLoaded = true,
                )
            } catch (e: Exception) {
                // On any failure the basic item comes back unchanged, with isFullyLoaded still
                // false, so a later call tries again.
                basicItem
            }
        }

    /** 把订阅校验/抓取的失败原因翻译成用户能看懂的提示。 */
    internal fun describeError(error: String?): String = when {
        error == null -> "无法解析该订阅源，请确认地址是否为 RSS 源"
        error.startsWith("HTTP 401") || error.startsWith("HTTP 403") ->
            "被该网站拒绝访问（${error.removePrefix("HTTP ")}），网站可能限制了阅读器抓取"
        error.startsWith("HTTP 4") ->
            "该地址无法访问（${error.removePrefix("HTTP ")}），请检查网址是否正确"
        error.startsWith("HTTP 5") ->
            "网站服务端暂时出错（${error.removePrefix("HTTP ")}），请稍后重试"
        else -> error
    }

    private companion object {
        /** 抓取订阅源时使用的 User-Agent。 */
        const val FEED_UA =
            "Mozilla/5.0 (compatible; Evvivio/1.0; +https://reader.example)"

        /** 订阅请求的 Accept 头，优先接受 RSS/Atom 而非 HTML。 */
        const val ACCEPT =
            "application/rss+xml, application/atom+xml, application/xml, text/xml;q=0.9, */*;q=0.8"

        /** 单次请求的整体超时秒数。 */
        const val FEED_TIMEOUT_SECONDS = 30L

        /**
         * Captures the charset name without quotes, stopping at the first character that is not a
         * letter, digit, underscore or hyphen.
         */
        val CHARSET_RE = Regex("charset\\s*=\\s*[\"']?([A-Za-z0-9_-]+)", RegexOption.IGNORE_CASE)
    }

    /**
     * 判断响应体看起来是一个 HTML 网页而不是订阅源。只检查开头 512 字节。
     */
    private fun looksLikeHtmlPage(bytes: ByteArray): Boolean {
        // Bodies shorter than 8 bytes skip the check and go to the parser.
        if (bytes.size < 8) return false
        // ISO-8859-1 maps every byte to one char, so decoding cannot fail and ASCII tags stay
        // readable. Lowercasing lets <!DOCTYPE HTML> and <HTML> match.
        val head = String(bytes, 0, minOf(bytes.size, 512), Charsets.ISO_8859_1)
            .trimStart()
            .lowercase()
        return head.contains("<!doctype html") || head.contains("<html")
    }
}
