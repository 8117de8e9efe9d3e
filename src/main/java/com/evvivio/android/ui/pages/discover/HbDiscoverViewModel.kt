package com.evvivio.android.ui.pages.discover

import com.evvivio.android.data.model.DailySelectionArticle

/**
 * 文章去重 key：URL 为空白时退回标题。
 */
fun DailySelectionArticle.dedupeKey(): String =
    url.ifBlank { title }
