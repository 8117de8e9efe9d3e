/*
 * Declares the Retrofit endpoints for email registration, login, password reset, token refresh,
 * logout and account deletion. Paths have no leading slash, so they resolve relative to the base
 * URL's path. Each response is decoded into an ApiResponse envelope, with LoginResponse payloads
 * for register, login and refresh.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.BindEmailRequest
import com.evvivio.android.data.model.EmptyResponse
import com.evvivio.android.data.model.LoginRequest
import com.evvivio.android.data.model.LoginResponse
import com.evvivio.android.data.model.RefreshTokenRequest
import com.evvivio.android.data.model.RegisterRequest
import com.evvivio.android.data.model.ResetPasswordRequest
import com.evvivio.android.data.model.SendVerificationCodeRequest
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.POST

interface AuthApiService {

    @POST("api/v1/auth/send-email-code")
    suspend fun sendVerificationCode(
        @Body request: SendVerificationCodeRequest
    ): ApiResponse<EmptyResponse>

    @POST("api/v1/auth/register-email")
    suspend fun registerEmail(@Body request: RegisterRequest): ApiResponse<LoginResponse>

    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequest): ApiResponse<LoginResponse>

    /**
     * The Authorization value is sent exactly as given, so the caller adds any scheme prefix it
     * needs.
     */
    @POST("api/v1/auth/bind-email")
    suspend fun bindEmail(
        @Header("Authorization") accessToken: String,
        @Body request: BindEmailRequest
    ): ApiResponse<EmptyResponse>

    @POST("api/v1/auth/reset-password")
    suspend fun resetPassword(
        @Body request: ResetPasswordRequest
    ): ApiResponse<EmptyResponse>

    /**
     * Refresh sends the current access token in the header and the refresh token in the body, and
     * gets a fresh LoginResponse back.
     */
    @POST("api/v1/auth/refresh-token")
    suspend fun refreshToken(
        @Header("Authorization") accessToken: String,
        @Body request: RefreshTokenRequest
    ): ApiResponse<LoginResponse>

    @POST("api/v1/auth/logout")
    suspend fun logout(
        @Header("Authorization") accessToken: String
    ): ApiResponse<EmptyResponse>

    /**
     * Uses DELETE rather than POST and sends no body, only the access token.
     */
    @DELETE("api/v1/auth/delete-account")
    suspend fun deleteAccount(
        @Header("Authorization") accessToken: String
    ): ApiResponse<EmptyResponse>
}
