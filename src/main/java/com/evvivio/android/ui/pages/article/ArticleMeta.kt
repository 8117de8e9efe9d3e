/*
 * Pulls publish time, title, cover image and site name out of raw HTML. Each HTML extractor parses
 * its input with Jsoup separately, walks an ordered selector list and returns the first usable
 * value, or null for null or blank input. Publish-time candidates all go through parseDate, which
 * turns numbers into epoch time, rewrites offsets, tries the patterns and then applies the
 * plausible window.
 */
package com.evvivio.android.ui.pages.article

import org.jsoup.Jsoup

object ArticleMeta {

    // 1) 发布日期：各源的 <meta> 字段。
    private val META_SELECTORS = listOf(
        "meta[property=article:published_time]",
        "meta[property=og:published_time]",
        "meta[itemprop=datePublished]",
        "meta[name=publishdate]",
        "meta[name=pubdate]",
        "meta[name=PubDate]",
        "meta[name=pub_time]",
        "meta[name=publish_time]",
        "meta[name=weibo: article:create_at]",
        "meta[name=apub:time]",
        "meta[name=sailthru.date]",
        "meta[name=article.published]",
        "meta[name=date]",
        "meta[name=dc.date]",
        "meta[name=DC.date.issued]",
    )

    // 2) 标题：<meta> 字段。
    private val TITLE_SELECTORS = listOf(
        "meta[property=og:title]",
        "meta[name=twitter:title]",
        "meta[itemprop=headline]",
    )

    // 3) 封面图：<meta> 字段。
    private val IMAGE_SELECTORS = listOf(
        "meta[property=og:image]",
        "meta[property=og:image:url]",
        "meta[name=twitter:image]",
        "meta[itemprop=image]",
    )

    // 4) 站点名：<meta> 字段。
    private val SITE_SELECTORS = listOf(
        "meta[property=og:site_name]",
        "meta[name=application-name]",
        "meta[name=apple-mobile-web-app-title]",
    )

    // ---- 日期解析：一处 SimpleDateFormat 列表。 ----
    // 每个 format 在 try/catch 里跑，首个成功的胜出。
    // `Z` 只接受 `+0800`，所以先用 TZ_COLON_RE 把带冒号的偏移归一化。
    private val FORMATS = listOf(
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "yyyy-MM-dd'T'HH:mm:ss.SSS",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy/MM/dd HH:mm:ss",
        "yyyy/MM/dd HH:mm",
        "yyyy年MM月dd日 HH:mm:ss",
        "yyyy年MM月dd日 HH:mm",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm:ss Z",
        "yyyy-MM-dd",
        "yyyy/MM/dd",
        "yyyy年MM月dd日",
    )

    private val TZ_COLON_RE = Regex("""([+-]\d{2}):(\d{2})$""")
    private val UTC_SUFFIX_RE = Regex("""[Zz]$""")

    // 最小的合法 epoch 毫秒 = 1995-01-01。
    private const val MIN_VALID_MS = 788_918_400_000L
    /**
     * Added to the current time in plausible to get the upper bound, so dates up to one day ahead
     * still pass.
     */
    private const val DAY_MS = 86_400_000L

    /** 从原始 HTML 提取发布日期的 epoch 毫秒；拿不到返回 null。 */
    fun publishedAt(html: String?): Long? {
        if (html.isNullOrBlank()) return null
        val doc = Jsoup.parse(html)

        // (a) <meta> 字段
        for (sel in META_SELECTORS) {
            // Only the first element per selector is read, and a value that won't parse or fails
            // plausible moves on to the next selector rather than ending the search.
            doc.selectFirst(sel)?.attr("content")?.let { parseDate(it)?.let { ms -> return ms } }
        }
        // (b) <time datetime="...">
        doc.selectFirst("time[datetime]")?.attr("datetime")?.let { parseDate(it)?.let { ms -> return ms } }
        // (c) JSON-LD 脚本：在 JSON 片段里用正则找 "datePublished":"..."。
        for (script in doc.select("script[type=application/ld+json]")) {
            // Scripts are tried in document order, using only the first datePublished match in
            // each script's raw text.
            JSON_DATE_RE.find(script.data())?.groupValues?.get(1)?.let { parseDate(it)?.let { ms -> return ms } }
        }
        return null
    }

    /**
     * 从 HTML 提取标题：<meta> 字段、首个 <h1>、<title> 依次兜底；都为空时返回 null。
     */
    fun headTitle(html: String?): String? {
        if (html.isNullOrBlank()) return null
        // doc.title() is empty when no <title> exists, so the final takeIf turns that case into
        // null.
        val doc = Jsoup.parse(html)
        // 优先级 1：og:title / twitter:title 等
        metaContent(doc, TITLE_SELECTORS)?.let { return it }
        // 优先级 2：第一个 <h1>
        doc.selectFirst("h1")?.text()?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        // 优先级 3：<title>，最后兜底
        return doc.title()?.trim()?.takeIf { it.isNotEmpty() }
    }

    /**
     * Relative values resolve against baseUrl. Without one, absUrl yields an empty string for
     * them, so the http check keeps only values that are already absolute http or https URLs.
     */
    fun coverImage(html: String?, baseUrl: String? = null): String? {
        if (html.isNullOrBlank()) return null
        val doc = Jsoup.parse(html, baseUrl ?: "")
        for (sel in IMAGE_SELECTORS) {
            doc.selectFirst(sel)?.absUrl("content")?.trim()?.takeIf { it.startsWith("http") }?.let { return it }
        }
        // 兜底：<link rel="image_src" href="...">
        doc.selectFirst("link[rel=image_src]")?.absUrl("href")?.trim()?.takeIf { it.startsWith("http") }?.let { return it }
        return null
    }

    fun siteName(html: String?): String? {
        if (html.isNullOrBlank()) return null
        val doc = Jsoup.parse(html)
        return metaContent(doc, SITE_SELECTORS)
    }

    /**
     * An element whose content is blank after trimming is skipped, so a later selector can still
     * supply the value.
     */
    private fun metaContent(doc: org.jsoup.nodes.Document, selectors: List<String>): String? {
        for (sel in selectors) {
            val v = doc.selectFirst(sel)?.attr("content")?.trim()
            if (!v.isNullOrEmpty()) return v
        }
        return null
    }

    /** 首个 format 匹配即返回，否则返回 null。 */
    fun parseDate(raw: String?): Long? {
        val s = raw?.trim() ?: return null
        if (s.length !in 4..40) return null
        // 纯数字 (形如 1742304000 或 1742304000000 的时间戳) 短路。
        s.toLongOrNull()?.let { ms ->
            val abs = if (ms > 1_000_000_000_000L) ms else if (ms > 1_000_000_000L) ms * 1000L else return null
            // A digit-only value above 1_000_000_000_000 is taken as milliseconds, and one above
            // 1_000_000_000 as seconds times 1000 (1742304000 → 1742304000000). Smaller values,
            // zero and negatives return null without trying the patterns.
            return plausible(abs)
        }
        // 归一化 ISO-8601 带冒号的时区偏移 "+08:00" → "+0800"，让 `Z` 模式能吃下。
        // 也把尾部的 "Z" 后缀 → "+0000" 让单一 SimpleDateFormat 路径通吃。
        val cleaned = s
            .replace(TZ_COLON_RE, "$1$2")
            .replace(UTC_SUFFIX_RE, "+0000")
        // DateFormat.parse stops once a pattern is satisfied and ignores any trailing text. So the
        // more detailed patterns must stay first, or yyyy-MM-dd would swallow full timestamps and
        // drop the time.
        for (fmt in FORMATS) {
            // Locale.US lets EEE and MMM match English names on any device, and patterns without
            // an offset are read in the default time zone.
            val d = runCatching { java.text.SimpleDateFormat(fmt, java.util.Locale.US).parse(cleaned)?.time }.getOrNull()
            // The first pattern that parses decides the result: if plausible rejects it, null is
            // returned without trying later patterns.
            if (d != null) return plausible(d)
        }
        return null
    }

    /** 早于 1995-01-01 或晚于明天的日期视为无效。 */
    private fun plausible(ms: Long): Long? {
        val tomorrow = System.currentTimeMillis() + DAY_MS
        return if (ms in MIN_VALID_MS..tomorrow) ms else null
    }

    // 捕获 "datePublished":"2026-..." (JSON-LD 块里)。
    private val JSON_DATE_RE = Regex(""""datePublished"\s*:\s*"([^"]+)"""")
}
