/*
 * Retrofit declarations for the invite-code endpoints. Every call takes the full Authorization
 * header value from the caller and returns its payload inside `ApiResponse`. Generating, using and
 * share-reporting send a JSON request body. The reward-config read is a GET. The usage-record
 * query is a POST without a body.
 */
package com.evvivio.android.data.remote

import com.evvivio.android.data.model.ApiResponse
import com.evvivio.android.data.model.EmptyResponse
import com.evvivio.android.data.model.GenerateInviteCodeRequest
import com.evvivio.android.data.model.GenerateInviteCodeResponse
import com.evvivio.android.data.model.InvitationRewardConfigResponse
import com.evvivio.android.data.model.InviteCodeRecordResponse
import com.evvivio.android.data.model.ShareStatisticsRequest
import com.evvivio.android.data.model.UseInviteCodeRequest
import com.evvivio.android.data.model.UseInviteCodeResponse
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST

/** 邀请 API。 */
interface InvitationApiService {

    /**
     * Creates an invite code for the caller, with options carried in `GenerateInviteCodeRequest`.
     */
    @POST("api/v1/user/generate-invite-code")
    suspend fun generateInviteCode(
        @Header("Authorization") accessToken: String,
        @Body request: GenerateInviteCodeRequest
    ): ApiResponse<GenerateInviteCodeResponse>

    /**
     * Reads the reward configuration only; it carries no body and changes nothing.
     */
    @GET("api/v1/user/invite-reward-config")
    suspend fun getInviteRewardConfig(
        @Header("Authorization") accessToken: String
    ): ApiResponse<InvitationRewardConfigResponse>

    /** 查询当前登录用户的邀请码使用记录。 */
    @POST("api/v1/user/invite-code-record")
    suspend fun getInviteCodeRecord(
        @Header("Authorization") accessToken: String
    ): ApiResponse<InviteCodeRecordResponse>

    /** 使用（核销）邀请码。 */
    @POST("api/v1/user/use-invite-code")
    suspend fun useInviteCode(
        @Header("Authorization") accessToken: String,
        @Body request: UseInviteCodeRequest
    ): ApiResponse<UseInviteCodeResponse>

    /** 上报分享统计。 */
    @POST("api/v1/user/share-statistics")
    suspend fun recordShareStatistics(
        @Header("Authorization") accessToken: String,
        @Body request: ShareStatisticsRequest
    ): ApiResponse<EmptyResponse>
}
