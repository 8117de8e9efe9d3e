/*
 * Sealed, so a `when` over HbBlock can cover every kind without an else branch; each kind is a
 * data class, giving value equality and copy.
 */
package com.evvivio.android.ui.pages.article

/**
 * 文章正文的内容块。
 */
sealed interface HbBlock {
    data class Para(val text: String) : HbBlock
    data class Head(val text: String) : HbBlock
    data class Quote(val text: String) : HbBlock
    data class Code(val text: String) : HbBlock
    /**
     * One block holds the whole list, and ordered is its only flag.
     */
    data class ListBlock(val items: List<String>, val ordered: Boolean) : HbBlock
    data class Image(val url: String, val caption: String? = null) : HbBlock
    data class Video(val url: String, val poster: String? = null, val caption: String? = null) : HbBlock
    data class Embed(val url: String, val caption: String? = null) : HbBlock
}
