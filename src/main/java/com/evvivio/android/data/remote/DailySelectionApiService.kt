/*
 * Declares the Retrofit calls for a paged article list by type and for per-type article counts.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ArticleTypeResponse
import com.evvivio.android.data.model.DailySelectionRequest
import com.evvivio.android.data.model.DailySelectionResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface DailySelectionApiService {

    /**
     * The leading slash makes Retrofit resolve this against the host root, ignoring any path in
     * the base URL.
     */
    @POST("/api/article/get_page_type_article")
    suspend fun getPageTypeArticle(@Body request: DailySelectionRequest): DailySelectionResponse

    @GET("/api/article/get_type_count_list")
    suspend fun getArticleTypeCountList(): ArticleTypeResponse
}
