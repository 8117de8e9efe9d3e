package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import okhttp3.MultipartBody
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Image upload API — multipart POST to /api/v1/images/upload.
 *
 * The Authorization header is passed explicitly; the body holds the multipart image part.
 */
interface ImageApiService {
    @Multipart
    @POST("api/v1/images/upload")
    suspend fun upload(
        @Header("Authorization") accessToken: String,
        @Part file: MultipartBody.Part
    ): ApiResponse<Map<String, String>>
}
