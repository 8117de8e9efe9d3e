package com.evvivio.android.ui.pages.article

import com.evvivio.android.data.model.RssFeed
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Locale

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
        feedId = EXTERNAL_FEED_ID,
        title = seed.source,
        null,
        url = seed.link,
        uuid = md5,
        null,
        logo = seed.logo.ifBlank { null }
    )
}

/** Host of [link] without a leading "www."; "原文" when it can't be determined. */
internal fun hostOf(link: String): String =
    runCatching { URI(link).host?.removePrefix("www.") }.getOrNull().orEmpty().ifBlank { "原文" }
