package com.evvivio.android.ui.pages.discover

import com.evvivio.android.data.model.DailySelectionArticle

// HbCategoryList 单个分类下的文章列表状态
data class HbCategoryList(
    val typeId: String? = null,
    val total: Int = 0,
    val items: List<DailySelectionArticle> = emptyList(),
    // 已读 url 集合
    val readUrls: Set<String> = emptySet(),
    val page: Int = 0,
    val loading: Boolean = false,
    // 上拉加载更多期间为 true
    val loadingMore: Boolean = false,
    val error: String? = null,
    // 已加载完全部，无更多可上拉
    val exhausted: Boolean = false
)
