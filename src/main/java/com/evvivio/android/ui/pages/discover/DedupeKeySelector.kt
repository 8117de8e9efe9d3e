/*
 * Provides each article's dedupeKey, its url or its title when the url is blank, as a function
 * value.
 */
package com.evvivio.android.ui.pages.discover

import com.evvivio.android.data.model.DailySelectionArticle

/**
 * 文章列表条目的 key 选择器。
 */
internal object DedupeKeySelector : (DailySelectionArticle) -> String {
    override fun invoke(article: DailySelectionArticle): String =
        article.dedupeKey()
}
