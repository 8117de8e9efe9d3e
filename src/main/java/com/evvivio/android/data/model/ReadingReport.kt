package com.evvivio.android.data.model

/**
 * 阅读上报请求数据类
 */
data class ReadingReport(
    val url: String,
    var md5: String
)
