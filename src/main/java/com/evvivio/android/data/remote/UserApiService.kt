/*
 * Declares Retrofit suspend calls that GET and PUT the user profile at one path, sending the
 * caller's string verbatim as the Authorization header and returning ApiResponse<AppUser>.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.AppUser
import com.evvivio.android.data.model.UserUpdateRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.PUT

interface UserApiService {
    @GET("api/v1/user/profile")
    suspend fun getProfile(
        @Header("Authorization") accessToken: String
    ): ApiResponse<AppUser>

    @PUT("api/v1/user/profile")
    suspend fun updateProfile(
        @Header("Authorization") accessToken: String,
        @Body request: UserUpdateRequest
    ): ApiResponse<AppUser>
}
