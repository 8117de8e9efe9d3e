/*
 * Declares a Retrofit service with no fixed paths, where each call passes its own target through
 * @Url, so one interface can reach any endpoint. Every method returns the raw
 * Response<ResponseBody>, leaving status checks and body decoding to the caller. Headers default
 * to an empty map.
 */
package com.evvivio.android.data.remote

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ApiService {
    @GET()
    suspend fun get(
        @Url url: String,
        @QueryMap queryMap: Map<String, String>,
        @HeaderMap headers: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    /**
     * A call with a URL and one positional map resolves here, treating the map as headers, so name
     * queryMap to send query parameters instead.
     */
    @GET()
    suspend fun get(
        @Url url: String,
        @HeaderMap headers: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    @POST()
    suspend fun post(
        @Url url: String,
        @Body body: RequestBody,
        @HeaderMap headers: Map<String, String> = emptyMap()
    ): Response<ResponseBody>

    @PUT()
    suspend fun put(
        @Url url: String,
        @Body body: RequestBody,
        @HeaderMap headers: Map<String, String> = emptyMap()
    ): Response<ResponseBody>
}
