package com.evvivio.android.utils

import org.jsoup.Jsoup
import org.jsoup.parser.Parser

/** HTML 片段 → 纯文本的小工具。 */
object HtmlText {

    /** 去掉标签、解码实体，空白折叠为单个空格并去掉首尾空白。 */
    fun toPlainText(html: String): String = Jsoup.parse(html).text()

    /** 只解码 HTML 实体（如 `&amp;` → `&`），保留其余文本原样。 */
    fun decodeEntities(text: String): String = Parser.unescapeEntities(text, false)
}
