package com.evvivio.android.ui.pages.article

/** 页面头部信息：标题、首图、站点名、发布时间。 */
internal data class ExternalHead(val title: String?, val image: String?, val site: String?, val publishedAt: Long?)
