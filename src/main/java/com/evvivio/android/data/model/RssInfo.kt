package com.evvivio.android.data.model

/**
 * RSS源信息数据类
 */
data class RssInfo(
    val title: String = "",                    // RSS源标题
    val xml: String = "",                      // RSS订阅地址
    val logo: String = "",                     // RSS源logo
    val author: String = "",                   // 作者
    val description: String = "",              // RSS源描述
    val rssKey: String = "",                   // RSS唯一标识
    val md5: String = "",                      // MD5值
    val createTime: String = "",               // 创建时间
    val heat: Int = 0,                        // 热度
    val language: String = "",                // 语言
    val labelList: List<String> = emptyList(), // 标签列表（中文）
    val labelEnList: List<String> = emptyList(), // 标签列表（英文）
    var isSubscribed: Boolean = false          // 是否已订阅
)
