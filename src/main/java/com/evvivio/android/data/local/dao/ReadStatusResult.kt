/*
 * One getReadStatusBatch row: a linkMd5 and whether its entry is unexpired.
 */
package com.evvivio.android.data.local.dao

data class ReadStatusResult(
    val linkMd5: String,
    val isRead: Boolean
)
