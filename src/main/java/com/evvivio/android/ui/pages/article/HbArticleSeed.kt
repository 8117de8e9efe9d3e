package com.evvivio.android.ui.pages.article

/**
 * 外链临时文章的已知元数据；缺失项可由网页经 [ArticleMeta] 抽取的元数据补齐。
 */
data class HbArticleSeed(
    val link: String,
    val title: String = "",
    val source: String = "",
    val logo: String = "",
    val image: String = "",
    val time: String = ""
)
