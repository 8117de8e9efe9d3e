/*
 * Holds the page index, page size and typeId for one page request.
 */
package com.evvivio.android.data.model

data class DailySelectionRequest(
    val pageIndex: Int,
    val pageSize: Int,
    val typeId: String
)
