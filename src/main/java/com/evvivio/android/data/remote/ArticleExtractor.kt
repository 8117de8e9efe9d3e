package com.evvivio.android.data.remote

import com.evvivio.android.utils.HtmlText
import kotlin.math.min
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * A local, rule-based "article body" extractor: score candidate containers by the
 * density of commas and sentences, so that navigation, sidebars and link farms score
 * low, then return just the winner's inner HTML. No remote service, no per-site rules.
 */
object ArticleExtractor {

    /**
     * The article body as an HTML fragment, or null when no container scores high
     * enough to beat the short-content floor.
     */
    fun extract(html: String, url: String): String? {
        // Blank input short-circuits before Jsoup parses an empty document.
        if (html.isBlank()) return null
        val doc = Jsoup.parse(html, url)
        // Noise never contains body text: strip it once, before scoring.
        doc.select(NOISE_SELECTOR).remove()
        // An empty score map gives null here, which goes straight to the semantic fallback.
        val best = scoreParagraphs(doc)
            .asSequence()
            // Never crown the body/html themselves — only a real container.
            .filter { it.key.tagName() !in CONTAINER_TAGS }
            .maxByOrNull { hintAdjusted(it.key, it.value) }?.key
        // A winner that cleaning shrinks below MIN_RESULT_CHARS is dropped, so the fallback is
        // tried instead.
        val result = best?.let(::clean)?.takeIf { isLongEnough(it) }
        if (result != null) return result
        // No usable scored container: fall back to HTML5 semantic containers.
        return semanticFallback(doc)
    }

    /** Paragraph scoring: each paragraph votes for its parent (and grandparent). */
    private fun scoreParagraphs(doc: Document): Map<Element, Double> {
        val scores = mutableMapOf<Element, Double>()
        for (p in doc.select(CANDIDATE_SELECTOR)) {
            // ownText skips text inside child tags, so a paragraph made only of links or spans
            // adds nothing.
            val text = p.ownText().trim() // direct text only
            // Text-bearing paragraphs only — empty <p>s don't count.
            if (text.length < MIN_PARAGRAPH_CHARS) continue
            // length / 100 (capped at 3), +1 per comma/sentence stop.
            val points = min(text.length / 100.0, 3.0) +
                text.count { it in PUNCTUATION }
            // A 250-char paragraph with 4 stops scores min(2.5, 3) + 4 = 6.5 for its parent and
            // 3.25 for its grandparent.
            p.parent()?.let { scores[it] = (scores[it] ?: 0.0) + points }
            p.parent()?.parent()?.let { scores[it] = (scores[it] ?: 0.0) + points / 2 }
        }
        return scores
    }

    /** class/id hints nudge the score: boilerplate names demote, body names promote. */
    private fun hintAdjusted(el: Element, score: Double): Double {
        val hint = hintOf(el)
        if (hint.isBlank()) return score
        return when {
            // Negative hints are checked first, so a name matching both kinds, such as
            // "content-related", is demoted. A negative fragment hits at either end of a word
            // ("hot-list", "topnav"), not inside one ("photo").
            NEGATIVE_RE.containsMatchIn(hint) -> score * 0.1
            POSITIVE_HINTS.any { it in hint } -> score * 2.5
            else -> score
        }
    }

    private fun hintOf(el: Element): String =
        "${el.className()} ${el.id()}".lowercase()

    /**
     * Trim link-farm boilerplate out of the winning container: related-article
     * blocks, QR-code cards, and standalone "scan to follow" paragraphs.
     * Thresholds-only, no per-site rules.
     */
    private fun clean(root: Element): String {
        // Works on a clone so the parsed document stays intact for semanticFallback.
        val c = root.clone()
        c.select(NOISE_SELECTOR).remove()
        // select returns a fixed list, so removing an element whose ancestor is already gone does
        // no harm.
        for (el in c.select("*")) {
            val hint = hintOf(el)
            if (hint.isNotBlank() && NEGATIVE_RE.containsMatchIn(hint)) el.remove()
        }
        // "扫一扫"-style cards — short blocks whose text carries a boilerplate hint.
        for (el in c.select(BOILERPLATE_SELECTOR)) {
            val text = el.text().trim()
            if (text.length <= BOILERPLATE_MAX_CHARS &&
                BOILERPLATE_HINTS.any { it in text }
            ) el.remove()
        }
        // Byline/disclaimer lines short enough to be credit lines, not prose.
        for (el in c.select("p, div, span")) {
            val text = el.text().trim()
            if (text.length <= BYLINE_MAX_CHARS &&
                BYLINE_HINTS.any { it in text }
            ) el.remove()
        }
        return c.html()
    }

    /** The first HTML5 semantic container in the document. */
    private fun semanticFallback(doc: Document): String? {
        val el = doc.selectFirst(
            "article, main, [role=main], [itemprop=articleBody]"
        ) ?: return null
        return clean(el).takeIf { isLongEnough(it) }
    }

    /**
     * Counts non-whitespace characters, so unspaced CJK text and spaced English are measured the
     * same way.
     */
    private fun isLongEnough(html: String): Boolean =
        HtmlText.toPlainText(html).count { !it.isWhitespace() } >= MIN_RESULT_CHARS

    // --- signal vocabulary ---

    private val NOISE_TAGS = listOf(
        "script", "style", "noscript", "iframe", "nav", "header", "footer", "aside",
        "form", "button", "input", "select", "textarea", "svg", "canvas",
    )
    private val NOISE_SELECTOR = NOISE_TAGS.joinToString(",")

    private const val CANDIDATE_SELECTOR = "p, pre, td, blockquote, li, div, section, article"

    /**
     * class/id fragments (English + Chinese) that mark page chrome rather than
     * article body.
     */
    private val NEGATIVE_HINTS = listOf(
        "comment", "sidebar", "side-bar", "related", "share", "footer", "header", "nav",
        "menu", "advert", "promo", "recommend", "hot", "rank", "copyright", "subscribe",
        "newsletter", "popup", "modal", "widget", "breadcrumb", "pagination", "social",
        "toolbar", "banner", "download", "qr-code", "qrcode", "app-guide", "float",
        "推荐", "相关阅读", "关注", "扫码", "扫一扫", "二维码", "广告", "版权",
        "评论", "热门", "排行", "订阅", "导航", "菜单", "侧栏", "分享",
    )

    /** A [NEGATIVE_HINTS] fragment not wedged between two Latin letters. */
    private val NEGATIVE_RE = NEGATIVE_HINTS.joinToString("|") { Regex.escape(it) }
        .let { Regex("(?<![a-z])(?:$it)|(?:$it)(?![a-z])") }

    private val POSITIVE_HINTS = listOf(
        "article", "content", "post", "entry", "main", "text", "detail", "story",
        "rich_media", "artical", "正文", "内容", "文章",
    )

    /**
     * Only full-width CJK marks count; ASCII commas and periods add no points.
     */
    private val PUNCTUATION = "，。！？；：、"
    private const val MIN_PARAGRAPH_CHARS = 15
    private const val MIN_RESULT_CHARS = 200
    private val CONTAINER_TAGS = setOf("body", "html")

    /** "Tap to open the full article in the client app" cards. */
    private const val BOILERPLATE_SELECTOR = "div, section, aside"
    private const val BOILERPLATE_MAX_CHARS = 60
    private val BOILERPLATE_HINTS = listOf(
        "扫一扫", "扫码", "下载APP", "下载 APP", "关注我们", "点击关注",
        "扫码关注", "点击阅读原文", "长按识别", "微信扫描", "打开APP",
        "前往APP", "客户端下载",
    )

    /** Short credit/disclaimer lines; capped length avoids nuking real prose. */
    private const val BYLINE_MAX_CHARS = 40
    private val BYLINE_HINTS = listOf(
        "责任编辑", "免责声明", "版权归", "未经许可", "转载自",
    )
}
