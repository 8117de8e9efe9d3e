/*
 * Retrofit declarations for fetching the reading ranking and posting reading progress. The caller
 * passes the Authorization value on every call.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.RankingRequest
import com.evvivio.android.data.model.RankingResponse
import com.evvivio.android.data.model.ReadingReport
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/**
 * 排行榜 + 阅读进度上报 API。
 * 鉴权请求手动传 `Authorization` 头。
 */
interface RankingApiService {

    /**
     * Returns `RankingResponse` as the bare body, not wrapped in `ApiResponse`. Its path has no
     * leading slash, so it resolves under the base URL's path.
     */
    @POST("api/v1/reading/ranking")
    suspend fun getRanking(
        @Header("Authorization") token: String,
        @Body request: RankingRequest
    ): RankingResponse

    /** 阅读进度上报 — POST /api/v1/reading/report。响应用 ApiResponse<Boolean> 统一壳解析。 */
    @POST("/api/v1/reading/report")
    suspend fun readingReport(
        @Header("Authorization") token: String,
        @Body request: ReadingReport
    ): ApiResponse<Boolean>
}
