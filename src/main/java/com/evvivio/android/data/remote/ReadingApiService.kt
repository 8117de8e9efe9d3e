/*
 * A single GET for reading statistics. The leading slash makes the path resolve from the host
 * root, ignoring any base URL path.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.ReadingStatistics
import retrofit2.http.GET
import retrofit2.http.Header

/**
 * 阅读统计 API（`/api/v1/reading/statistics`），手动传 Authorization 头。
 */
interface ReadingApiService {

    @GET("/api/v1/reading/statistics")
    suspend fun getReadingStatistics(
        @Header("Authorization") token: String
    ): ApiResponse<ReadingStatistics>
}
