/*
 * Wraps a status code and message around a list of ArticleType entries.
 */
package com.evvivio.android.data.model

data class ArticleTypeResponse(
    val code: Int,
    val message: String,
    val data: List<ArticleType>
)
