package com.evvivio.android.data.model

// 文章类型数据模型
data class ArticleType(
    val typeId: String,
    val typeName: String,
    val typeNameEn: String,
    val count: Int
)
