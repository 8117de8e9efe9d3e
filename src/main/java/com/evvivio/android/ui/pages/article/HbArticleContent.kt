/*
 * Turns an article's HTML into either a list of typed content blocks or plain text, using jsoup.
 * For blocks, the body's nodes are walked recursively: block-level elements become text, heading,
 * quote, list, code, image, video or embed blocks, and media are split out in document order. The
 * resulting list then passes through two filters. Short stock paragraphs are dropped first, then
 * repeated runs of blocks. The plain-text path strips unwanted elements, adds newlines and runs
 * the same repeat filter on lines.
 */
package com.evvivio.android.ui.pages.article

import com.evvivio.android.utils.HtmlText
import java.net.URL
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

/**
 * 文章 HTML 内容的提取与纯文本处理（基于 jsoup）。
 */
object HbArticleContent {

    // MARK: - 常量

    /** 超过此长度的段落不判为样板块。 */
    private const val BOILERPLATE_MAX_CHARS = 200
    /** 剔除后保留的字符数低于此值则放弃剔除。 */
    private const val BOILERPLATE_KEEP_MIN_CHARS = 40
    /** 文末窗口的块数，弱规则只在此窗口内生效。 */
    private const val BOILERPLATE_TAIL_BLOCKS = 8
    /** 重复序列总字符数低于此值不判为重复。 */
    private const val REPEAT_MIN_CHARS = 80
    /** 重复序列至少包含的块数。 */
    private const val REPEAT_MIN_BLOCKS = 3
    /** 块/行数超过此值时跳过重复检测。 */
    private const val REPEAT_MAX_UNITS = 3000
    /** 单次比较的最大序列长度。 */
    private const val REPEAT_SCAN_MAX = 200
    /** 重复序列前最多剔除的铺垫块数量。 */
    private const val REPEAT_PRELUDE_MAX = 12
    /** 重复剔除最多执行的轮数。 */
    private const val REPEAT_MAX_PASSES = 3

    /**
     * Elements whose whole subtree is ignored by walk, inlineMixed and inlineText.
     */
    private val SKIP_TAGS = setOf("script", "style", "noscript", "template", "svg", "canvas",
        "form", "button", "input", "select", "textarea")
    /**
     * The plain-text path also removes iframes, because unlike the block path it has no embed
     * handling for them.
     */
    private val PLAIN_SKIP_TAGS = SKIP_TAGS + "iframe"
    private val BLOCK_TAGS = setOf("", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "dd", "")
    /**
     * Checked in this order by mediaUrl, so src wins over the lazy-load data-* attributes; the
     * list is used for video, source and embed elements too.
     */
    private val IMG_ATTRS = listOf("src", "data-src", "data-original", "data-actualsrc",
        "data-lazy-src")
    /** 用于在 source 列表中优先挑选直链视频地址。 */
    private val VIDEO_EXT_RE = Regex("", RegexOption.IGNORE_CASE)
    /** 可内嵌播放的视频平台：地址片段 → 平台名。embedBlock 仅接受这些平台。 */
    private val VIDEO_PLATFORMS = listOf(
        "bilibili.com" to "", "bilivideo" to "", "youtube.com" to "YouTube",
        "" to "YouTube", "vimeo.com" to "Vimeo", "" to "", "" to "",
        "ixigua.com" to "", "weibo.com" to "", "weibo.cn" to "",
        "douyin.com" to "", "kuaishou.com" to "", "miaopai.com" to "",
        "xinpianchang.com" to "")

    /**
     * Lowercases the URL, so matching ignores case; the first entry whose fragment appears
     * anywhere in the URL decides the name, so list order matters when fragments overlap.
     */
    fun videoPlatform(url: String): String? {
        val s = url.lowercase()
        return VIDEO_PLATFORMS.firstOrNull { s.contains(it.first) }?.second
    }

    /** 一条规则的关键词全部命中即判为样板块。 */
    private val STRONG_RULES = listOf(
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf(""),
        listOf(""),
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf(""),
    )
    /** 仅在文末窗口内生效的弱规则。 */
    private val WEAK_RULES = listOf(
        listOf("", ""),
        listOf(""),
        listOf(""),
        listOf(""),
        listOf(""),
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf("", ""),
        listOf(""),
        listOf("", ""),
    )

    // MARK: - 入口

    /** 提取内容块（含图片与视频）。 */
    fun blocks(html: String?, baseUrl: String? = null): List<HbBlock> {
        // Null or blank input yields an empty list rather than an empty document walk.
        if (html.isNullOrBlank()) return emptyList()
        val doc = parse(html, baseUrl)
        val out = ArrayList<HbBlock>()
        // Only the body's children are walked; anything jsoup places in head is ignored.
        doc.body()?.childNodes()?.forEach { walk(it, out) }
        // If the walk produced nothing, the plain-text extraction is used as a single paragraph;
        // it mutates doc, which is safe only because doc is not used afterwards.
        if (out.isEmpty()) {
            val t = plainText(doc)
            if (t.isNotBlank()) out += HbBlock.Para(t)
        }
        // Boilerplate removal runs before repeat removal, so repeats are detected on the
        // already-filtered list.
        return dropRepeatedRun(dropBoilerplate(out))
    }

    /** 提取纯文本：去掉跳过的节点，换行与块级标签补换行，再按行剔除重复序列。 */
    fun plainText(html: String?): String {
        if (html.isNullOrBlank()) return ""
        return plainText(parse(html, null))
    }

    /**
     * Works destructively on the parsed document: skipped subtrees are removed first so their text
     * never reaches wholeText.
     */
    private fun plainText(doc: Document): String {
        val body = doc.body() ?: return ""
        body.select(PLAIN_SKIP_TAGS.joinToString(",")).remove()
        for (br in body.select("")) br.replaceWith(TextNode("\n"))
        // 块级标签结尾补换行，避免相邻段落粘连。
        for (el in body.select(BLOCK_TAGS.joinToString(","))) {
            el.appendChild(TextNode("\n"))
        }
        // wholeText keeps the inserted newline text nodes, so each line of the result roughly
        // matches a block, which is what dropRepeatedLines splits on.
        return dropRepeatedLines(normalize(body.wholeText()))
    }

    // MARK: - 遍历节点树（图文混排的块归类）

    private fun walk(node: Node, out: MutableList<HbBlock>) {
        // A bare text node directly under a walked container becomes its own paragraph;
        // whitespace-only nodes vanish because normalize trims them.
        if (node is TextNode) {
            val line = normalize(node.wholeText)
            if (line.isNotEmpty()) out += HbBlock.Para(line)
            return
        }
        if (node !is Element) return
        val tag = node.normalName()
        // Skipped tags are checked before the when, so none of their descendants are walked.
        if (tag in SKIP_TAGS) return
        when (tag) {
            "" -> inlineMixed(node, "", out)
            "h1", "h2", "h3", "h4", "h5", "" -> inlineMixed(node, "head", out)
            "blockquote" -> inlineMixed(node, "quote", out)
            "", "" -> listBlock(node, out)
            "" -> codeBlock(node, out)
            "table" -> tableBlock(node, out)
            "figure" -> figureBlock(node, out)
            "img" -> imageBlock(node, null, out)
            "video" -> videoBlock(node, out)
            "iframe", "embed" -> embedBlock(node, out)
            "source", "", "", "track" -> {}
            else -> node.childNodes().forEach { walk(it, out) }
        }
    }

    /** 块级容器的内联混排：按出现顺序拼文本，遇到图片/视频/内嵌各成块，不丢文字。 */
    private fun inlineMixed(el: Element, kind: String, out: MutableList<HbBlock>) {
        // Text accumulates here across consecutive inline children until a media child or the end
        // forces a flush.
        val buf = StringBuilder()
        // Emits the buffered text as one block of the given kind and clears the buffer; an empty
        // result after normalize emits nothing. Any kind other than head or quote becomes a
        // paragraph.
        fun flush() {
            val t = normalize(buf.toString())
            buf.setLength(0)
            if (t.isEmpty()) return
            out += when (kind) {
                "head" -> HbBlock.Head(t)
                "quote" -> HbBlock.Quote(t)
                else -> HbBlock.Para(t)
            }
        }
        for (child in el.childNodes()) {
            when {
                child is TextNode -> buf.append(child.wholeText)
                child is Element -> {
                    val ct = child.normalName()
                    when {
                        ct == "" -> buf.append('\n')
                        ct in SKIP_TAGS -> {}
                        // Flushing before each media block keeps the text that came before it
                        // ahead of it in the output.
                        ct == "img" -> { flush(); imageBlock(child, null, out) }
                        ct == "video" -> { flush(); videoBlock(child, out) }
                        ct == "iframe" || ct == "embed" -> { flush(); embedBlock(child, out) }
                        else -> {
                            buf.append(inlineText(child))
                            // 相邻块级子元素之间补换行，避免文字直接粘连。
                            if (child.normalName() in BLOCK_TAGS) buf.append('\n')
                        }
                    }
                }
            }
        }
        // Final flush emits any text after the last media child.
        flush()
    }

    /** 内联文本递归提取：跳过 SKIP_TAGS 中的节点。 */
    private fun inlineText(node: Node): String {
        // Returns raw, unnormalized text; callers normalize the joined result once.
        if (node is TextNode) return node.wholeText
        if (node !is Element) return ""
        val tag = node.normalName()
        if (tag == "") return "\n"
        if (tag in SKIP_TAGS) return ""
        return node.childNodes().joinToString("") { inlineText(it) }
    }

    /**
     * Produces one ListBlock for the matching direct children; nested lists inside an item are
     * flattened into that item's text.
     */
    private fun listBlock(el: Element, out: MutableList<HbBlock>) {
        val ordered = el.normalName() == ""
        val items = ArrayList<String>()
        for (li in el.children()) {
            if (li.normalName() != "") continue
            val t = normalize(inlineText(li))
            if (t.isNotEmpty()) items += t
            // Images found inside items are appended to out during the loop, so they land before
            // the ListBlock that is added after it.
            for (img in li.select("img")) imageBlock(img, null, out)
        }
        if (items.isNotEmpty()) out += HbBlock.ListBlock(items, ordered)
    }

    private fun codeBlock(el: Element, out: MutableList<HbBlock>) {
        val t = el.wholeText().trim(*charArrayOf())
        if (t.isNotBlank()) out += HbBlock.Code(HtmlText.decodeEntities(t))
    }

    /** 表格：每行单元格以「  |  」串成一行文本，整表一个 Code 块。 */
    private fun tableBlock(el: Element, out: MutableList<HbBlock>) {
        // select searches all descendants, so rows of nested tables are included; rows without
        // matching cells and all-blank lines are dropped.
        val lines = el.select("").mapNotNull { tr ->
            val cells = tr.select("")
            if (cells.isEmpty()) null else cells.joinToString("  |  ") { normalize(inlineText(it)) }
        }.filter { it.isNotBlank() }
        if (lines.isNotEmpty()) out += HbBlock.Code(lines.joinToString("\n"))
    }

    /** figure：figcaption 作图注，优先取图片，其次视频，否则逐个子节点处理。 */
    private fun figureBlock(el: Element, out: MutableList<HbBlock>) {
        // A caption that normalizes to blank becomes null, so imageBlock falls back to the image's
        // own attributes.
        val caption = el.selectFirst("figcaption")?.let { normalize(inlineText(it)).ifBlank { null } }
        val img = el.selectFirst("img")
        // Only the first image is used, and the caption goes only to that image; other children of
        // the figure are not walked in this case.
        if (img != null) { imageBlock(img, caption, out); return }
        el.selectFirst("video")?.let { videoBlock(it, out); return }
        // Without image or video, every child is walked, including the figcaption, whose text then
        // becomes an ordinary paragraph.
        el.childNodes().forEach { walk(it, out) }
    }

    private fun imageBlock(img: Element, caption: String?, out: MutableList<HbBlock>) {
        val url = imageUrl(img) ?: return
        out += HbBlock.Image(url, caption ?: imageCaption(img))
    }

    /** 图注来源：依次取候选属性，返回第一个非空值。 */
    private fun imageCaption(img: Element): String? =
        listOf(img.attr(""), img.attr("title"))
            .firstNotNullOfOrNull { normalize(it).ifBlank { null } }

    /** 原生 video 块：先取自身地址，再取 source 列表；poster 作封面。 */
    private fun videoBlock(el: Element, out: MutableList<HbBlock>) {
        // The element's own attributes win over its source children; without any usable URL
        // nothing is added.
        val url = mediaUrl(el) ?: sourceUrl(el) ?: return
        out += HbBlock.Video(url, attrUrl(el, "poster"))
    }

    /** 优先取匹配 VIDEO_EXT_RE 的地址，否则取第一个。 */
    private fun sourceUrl(video: Element): String? {
        val urls = video.select("source").mapNotNull { mediaUrl(it) }
        // A source matching VIDEO_EXT_RE is preferred even if it is not first; otherwise the first
        // usable source is used.
        return urls.firstOrNull { VIDEO_EXT_RE.containsMatchIn(it) } ?: urls.firstOrNull()
    }

    /** 第三方 iframe/embed 仅接受已知视频平台，其余丢弃。 */
    private fun embedBlock(el: Element, out: MutableList<HbBlock>) {
        // Unknown hosts are dropped entirely, including any text or fallback content inside the
        // element.
        val url = mediaUrl(el) ?: return
        if (videoPlatform(url) != null) out += HbBlock.Embed(url)
    }

    /** 取媒体地址：按 IMG_ATTRS 顺序，跳过空值与 data: 占位。 */
    private fun mediaUrl(el: Element): String? =
        IMG_ATTRS.asSequence()
            .map { el.absUrl(it).ifBlank { el.attr(it) } }
            .firstOrNull { it.isNotBlank() && !it.startsWith("data:") }

    /** 取指定属性的绝对地址（拒绝 data: 占位）。 */
    private fun attrUrl(el: Element, attr: String): String? {
        // jsoup's absUrl returns an empty string when the attribute is missing or cannot be
        // resolved, so the raw value is used then.
        val url = el.absUrl(attr).ifBlank { el.attr(attr) }
        return url.ifBlank { null }?.takeIf { !it.startsWith("data:") }
    }

    /** 取图片地址：常规属性（src 优先，data-* 回退）→ srcset 回退。无可用地址返回 null。 */
    private fun imageUrl(img: Element): String? =
        listOf(mediaUrl(img).orEmpty(), srcsetUrl(img).orEmpty())
            .firstOrNull { it.isNotBlank() && !it.startsWith("data:") }

    /** 解析 srcset（回退 data-srcset），取描述符数值最大的一项。 */
    private fun srcsetUrl(img: Element): String? {
        // srcset is read before data-srcset; mediaUrl has already been tried by imageUrl before
        // this runs.
        val raw = img.attr("srcset").ifBlank { img.attr("data-srcset") }
        if (raw.isBlank()) return null
        return raw.split(',')
            .mapNotNull { entry ->
                val parts = entry.trim().split(Regex(""))
                val rawUrl = parts.firstOrNull()?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                // A missing or unparseable descriptor counts as 0, and maxByOrNull keeps the first
                // of equal entries, so with no usable descriptors the first candidate wins.
                val w = parts.getOrNull(1)?.removeSuffix("")?.toFloatOrNull() ?: 0f
                absolute(img, rawUrl) to w
            }
            .maxByOrNull { it.second }
            ?.first
    }

    /** 按文档基址解析为绝对地址；data: 地址、基址为空或解析失败时返回去空白后的原值。 */
    private fun absolute(img: Element, raw: String): String {
        // Used only for srcset candidates, which absUrl cannot resolve because they are not single
        // attribute values.
        val value = raw.trim()
        if (value.isEmpty() || value.startsWith("data:")) return value
        val base = img.ownerDocument()?.baseUri().orEmpty()
        if (base.isBlank()) return value
        // java.net.URL resolves relative paths against the base; a malformed base or value throws
        // and the trimmed raw value is returned instead.
        return try { URL(URL(base), value).toString() } catch (_: Exception) { value }
    }

    // MARK: - 样板块剔除与重复内容剔除

    /**
     * 剔除短小的样板段落（强规则全篇生效，弱规则仅限文末）。
     * 剔除后至少保留 BOILERPLATE_KEEP_MIN_CHARS 字且不少于原字数一半才生效，否则原样返回。
     */
    private fun dropBoilerplate(blocks: List<HbBlock>): List<HbBlock> {
        // The last BOILERPLATE_TAIL_BLOCKS indices form the tail; with fewer blocks than that,
        // tailStart is 0 and the whole list counts as tail.
        if (blocks.isEmpty()) return blocks
        val tailStart = (blocks.size - BOILERPLATE_TAIL_BLOCKS).coerceAtLeast(0)
        val kept = blocks.filterIndexed { i, b ->
            !isBoilerplate(b, inTail = i >= tailStart)
        }
        // Nothing matched, so the original list is returned without counting characters.
        if (kept.size == blocks.size) return blocks
        val totalChars = blocks.sumOf { blockChars(it) }
        val keptChars = kept.sumOf { blockChars(it) }
        // Example: 100 chars total and 45 kept passes the 40 minimum, but 45 × 2 = 90 < 100, so
        // the original list is returned unchanged.
        if (keptChars < BOILERPLATE_KEEP_MIN_CHARS || keptChars * 2 < totalChars) {
            return blocks
        }
        return kept
    }

    private fun isBoilerplate(block: HbBlock, inTail: Boolean): Boolean {
        // Only paragraphs are candidates; headings, quotes, lists and media are never dropped
        // here.
        val text = (block as? HbBlock.Para)?.text ?: return false
        if (text.length > BOILERPLATE_MAX_CHARS) return false
        // A rule matches only when all of its tokens occur as substrings, in any order.
        val matchesStrong = STRONG_RULES.any { rule -> rule.all { tok -> text.contains(tok) } }
        if (matchesStrong) return true
        // 弱规则仅在文末命中才剔。
        return inTail && WEAK_RULES.any { rule -> rule.all { tok -> text.contains(tok) } }
    }

    /**
     * Media blocks count as 0 characters, so they add nothing to the boilerplate ratio or to the
     * repeat threshold.
     */
    private fun blockChars(block: HbBlock): Int = when (block) {
        is HbBlock.Para -> block.text.length
        is HbBlock.Quote -> block.text.length
        is HbBlock.Head -> block.text.length
        is HbBlock.ListBlock -> block.items.sumOf { it.length }
        is HbBlock.Code -> block.text.length
        else -> 0
    }

    /**
     * 剔除块列表中后续重复出现的连续序列，最多 REPEAT_MAX_PASSES 轮。
     */
    private fun dropRepeatedRun(blocks: List<HbBlock>): List<HbBlock> {
        // Each pass recomputes keys on the shortened list because dropped entries shift the
        // indices.
        var current = blocks
        repeat(REPEAT_MAX_PASSES) {
            val keys = current.map { blockKey(it) }
            val loose = current.map { looseKey(it) }
            // A null result means nothing repeats, so the current list is final.
            val drop = laterCopyMarks(keys, loose) { i -> blockChars(current[i]) } ?: return current
            current = current.filterIndexed { i, _ -> !drop[i] }
        }
        return current
    }

    /** 纯文本版：按行把同样的算法套到文本行上。 */
    private fun dropRepeatedLines(text: String): String {
        // Empty text is returned as is.
        if (text.isEmpty()) return text
        var lines: List<String> = text.split(*charArrayOf())
        repeat(REPEAT_MAX_PASSES) {
            val keys = lines.map { "" + it }
            val loose = lines.map { looseText(it) }
            // Line length plays the role of blockChars here.
            val drop = laterCopyMarks(keys, loose) { i -> lines[i].length } ?: run {
                return lines.joinToString("\n")
            }
            lines = lines.filterIndexed { i, _ -> !drop[i] }
        }
        return lines.joinToString("\n")
    }

    /** 找出最长的重复序列，标记其后出现的各处拷贝（含与首次出现前相同的铺垫）；无可剔除时返回 null。 */
    private fun laterCopyMarks(
        keys: List<String>,
        loose: List<String>,
        charsAt: (Int) -> Int,
    ): BooleanArray? {
        // The search is roughly n² × REPEAT_SCAN_MAX comparisons, so long inputs are skipped
        // entirely.
        val n = keys.size
        if (n > REPEAT_MAX_UNITS) return null
        // 1) 找出最长的、在后面再次出现的连续序列。
        // 2) 块数或字符数不足则不处理。
        // 3) 标记之后每一处拷贝及其前面相同的铺垫。
        var bestStart = -1
        var bestLen = 0
        // The strict comparison below keeps the earliest start among equally long runs.
        for (i in 0 until n) {
            for (j in (i + 1) until keys.size) {
                var len = 0
                // The condition i + len < j stops the first run before it reaches the copy, so the
                // two never overlap.
                while (len < REPEAT_SCAN_MAX && (i + len) < j) {
                    if (j + len >= keys.size || keys[i + len] != keys[j + len]) break
                    len++
                }
                if (len > bestLen) { bestLen = len; bestStart = i }
            }
        }
        // Example: keys A B C X A B C give bestStart 0, bestLen 3, meeting REPEAT_MIN_BLOCKS.
        if (bestStart < 0 || bestLen < REPEAT_MIN_BLOCKS) return null
        val windowEnd = bestStart + bestLen
        var windowChars = 0
        for (k in bestStart until windowEnd) windowChars += charsAt(k)
        // Only the first occurrence is measured; mostly media runs fall below REPEAT_MIN_CHARS
        // because media count as 0.
        if (windowChars < REPEAT_MIN_CHARS) return null

        val drop = BooleanArray(keys.size)
        var t = windowEnd
        // Scans from after the first run for exact copies. In A B C X A B C, t = 3 fails and t = 4
        // matches, so indices 4 to 6 are marked, leaving A B C X.
        while (t + bestLen <= keys.size) {
            var matched = true
            for (k in 0 until bestLen) {
                if (keys[t + k] != keys[bestStart + k]) { matched = false; break }
            }
            if (!matched) { t += 1; continue }
            val prelude = precedingMatch(
                loose, t, bestStart, minOf(t - windowEnd, REPEAT_PRELUDE_MAX),
            )
            // The matching prelude lines are dropped together with the copy itself.
            for (k in (t - prelude) until t + bestLen) drop[k] = true
            // Jumping past the copy means copies are never counted twice, and overlapping copies
            // are not found.
            t += bestLen
        }
        return if (drop.any { it }) drop else null
    }

    /**
     * 从两处起点向前比较宽松键，返回相同的前导项数（不超过 max）。
     */
    private fun precedingMatch(loose: List<String>, later: Int, first: Int, max: Int): Int {
        // Compares backwards from both starts. Example: Intro! A B C Intro? A B C differ only in
        // punctuation before the run, so loose keys match and m = 1, and the second intro is
        // dropped with its copy.
        var m = 0
        while (m < max) {
            val f = first - m - 1
            val t = later - m - 1
            if (f < 0 || t < 0 || loose[f] != loose[t]) break
            m += 1
        }
        return m
    }

    /** 块的内容键：用于判等。媒体块用 URL，其余用文字。 */
    private fun blockKey(block: HbBlock): String = when (block) {
        is HbBlock.Para -> "" + block.text
        is HbBlock.Quote -> "" + block.text
        is HbBlock.Head -> "" + block.text
        is HbBlock.ListBlock -> "" + block.items.joinToString("")
        is HbBlock.Code -> "" + block.text
        is HbBlock.Image -> "" + block.url
        is HbBlock.Video -> "" + block.url
        is HbBlock.Embed -> "" + block.url
    }

    /**
     * 宽松键：文本块用 looseText，其余同 blockKey。
     */
    private fun looseKey(block: HbBlock): String = when (block) {
        is HbBlock.Para -> "" + looseText(block.text)
        is HbBlock.Quote -> "" + looseText(block.text)
        is HbBlock.Head -> "" + looseText(block.text)
        else -> blockKey(block)
    }

    /** 宽松文本：只保留字母；没有字母时返回原文。 */
    private fun looseText(text: String): String {
        // Char.isLetter covers letters of any script, so digits, spaces and punctuation are
        // ignored in loose comparison.
        val stripped = buildString {
            for (c in text) if (c.isLetter()) append(c)
        }
        // Letter-free text keeps its full form, so lines made only of digits or symbols are
        // compared exactly.
        return stripped.ifEmpty { text }
    }

    // MARK: - 解析基础

    private fun parse(html: String, baseUrl: String?): Document =
        Jsoup.parse(html, baseUrl?.ifBlank { null }.orEmpty())

    /** HTML 实体解码、nbsp 转空格，再经三次正则替换后去掉首尾空白。 */
    private fun normalize(raw: String): String {
        // Decodes entities, turns non-breaking spaces into normal spaces, applies three regex
        // replacements and then trims the result.
        var out = HtmlText.decodeEntities(raw)
        out = out.replace('\u00a0', ' ')
        out = out.replace(Regex(""), " ")
        out = out.replace(Regex(""), "\n")
        out = out.replace(Regex(""), "\n")
        return out.trim()
    }

    // MARK: - 字数与阅读时长
    //
    // 字数为非空白字符数；约 300 字 / 分钟，至少 1 分钟。

    fun charCount(text: String): Int = text.count { !it.isWhitespace() }

    /**
     * Rounds up per 300 characters: 0 gives 1 (by the minimum), 300 gives 1 and 301 gives 2.
     */
    fun readingMinutes(charCount: Int): Int = maxOf(1, (charCount + 299) / 300)
}
