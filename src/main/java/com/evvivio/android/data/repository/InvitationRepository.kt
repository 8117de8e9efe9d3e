/*
 * Wraps the invitation endpoints as suspend calls that each return a Resource, and keeps a
 * short-lived local copy of the user's invite code. Each network method runs on the IO dispatcher
 * and reads the stored access token, plus the user id when a request body needs it. It sends the
 * token as a Bearer credential and maps a reply code of 200 to Success, and any other code or a
 * thrown exception to Error. The cache is separate: callers store a fetched record with
 * cacheInvitationData, read it back within five minutes, and wipe it with clearCache, and no
 * network method touches it.
 */
package com.evvivio.android.data.repository

import android.content.Context
import android.content.SharedPreferences
import com.evvivio.android.data.model.EmptyResponse
import com.evvivio.android.data.model.GenerateInviteCodeRequest
import com.evvivio.android.data.model.GenerateInviteCodeResponse
import com.evvivio.android.data.model.InvitationRewardConfigResponse
import com.evvivio.android.data.model.InviteCodeRecordResponse
import com.evvivio.android.data.model.ShareStatisticsRequest
import com.evvivio.android.data.model.UseInviteCodeRequest
import com.evvivio.android.data.model.UseInviteCodeResponse
import com.evvivio.android.data.remote.InvitationApiService
import com.evvivio.android.util.Resource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 邀请码数据仓库
 */
@Singleton
class InvitationRepository @Inject constructor(
    private val invitationApiService: InvitationApiService,
    private val context: Context
) {
    
    /**
     * Holds only the invitation cache keys, kept apart from the auth store.
     */
    private val sharedPreferences: SharedPreferences = context.getSharedPreferences("evvivio_prefs", Context.MODE_PRIVATE)
    /**
     * Source of access_token and user_id; this class only reads from it.
     */
    private val authPrefs: SharedPreferences = context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)

    /**
     * 获取用户的邀请码信息
     */
    suspend fun getInviteCodeRecord(): Resource<InviteCodeRecordResponse> = withContext(Dispatchers.IO) {
        try {
            val token = getAccessToken()
            // A null or empty token returns Error before any network call, so no request goes out
            // with an empty Bearer value.
            if (token.isNullOrEmpty()) {
                return@withContext Resource.Error("用户未登录")
            }

            val response = invitationApiService.getInviteCodeRecord("Bearer $token")
            
            // Only code 200 counts as success; any other code becomes an Error carrying the
            // server's message instead of throwing.
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message)
            }
        } catch (e: Exception) {
            // Any exception, such as an I/O or parsing failure, is reported as an Error with its
            // message appended to the prefix.
            Resource.Error("网络请求失败: ${e.message}")
        }
    }

    /**
     * 生成用户的邀请码
     */
    suspend fun generateInviteCode(): Resource<GenerateInviteCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val token = getAccessToken()
            if (token.isNullOrEmpty()) {
                return@withContext Resource.Error("用户未登录")
            }

            // getUserId falls back to 0 when no id is stored, so a request can still be sent with
            // userId 0 if only the token exists.
            val userId = getUserId()
            val request = GenerateInviteCodeRequest(
                userId = userId,
                deviceType = "android"
            )

            val response = invitationApiService.generateInviteCode("Bearer $token", request)
            
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message)
            }
        } catch (e: Exception) {
            Resource.Error("网络请求失败: ${e.message}")
        }
    }

    /**
     * 记录分享统计信息
     */
    suspend fun recordShareStatistics(invitationCode: String, shareChannel: String): Resource<EmptyResponse> = withContext(Dispatchers.IO) {
        try {
            val token = getAccessToken()
            if (token.isNullOrEmpty()) {
                return@withContext Resource.Error("用户未登录")
            }

            val userId = getUserId()
            val request = ShareStatisticsRequest(
                userId = userId,
                invitationCode = invitationCode,
                shareChannel = shareChannel,
                shareTime = System.currentTimeMillis(),
                deviceType = "android"
            )

            val response = invitationApiService.recordShareStatistics("Bearer $token", request)
            
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message)
            }
        } catch (e: Exception) {
            Resource.Error("网络请求失败: ${e.message}")
        }
    }

    /**
     * 使用邀请码
     */
    suspend fun useInviteCode(inviteCode: String): Resource<UseInviteCodeResponse> = withContext(Dispatchers.IO) {
        try {
            val token = getAccessToken()
            if (token.isNullOrEmpty()) {
                return@withContext Resource.Error("用户未登录")
            }

            val userId = getUserId()
            val request = UseInviteCodeRequest(
                inviteCode = inviteCode,
                newUserId = userId,
                deviceType = "android"
            )

            val response = invitationApiService.useInviteCode("Bearer $token", request)
            
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message)
            }
        } catch (e: Exception) {
            Resource.Error("网络请求失败: ${e.message}")
        }
    }

    /**
     * 获取邀请奖励配置
     */
    suspend fun getInviteRewardConfig(): Resource<InvitationRewardConfigResponse> = withContext(Dispatchers.IO) {
        try {
            val token = getAccessToken()
            if (token.isNullOrEmpty()) {
                return@withContext Resource.Error("用户未登录")
            }

            val response = invitationApiService.getInviteRewardConfig("Bearer $token")
            
            if (response.code == 200) {
                Resource.Success(response.data)
            } else {
                Resource.Error(response.message)
            }
        } catch (e: Exception) {
            Resource.Error("网络请求失败: ${e.message}")
        }
    }

    /**
     * 获取访问token
     */
    private fun getAccessToken(): String? {
        // Returns null when no token was saved, which callers treat like an empty token.
        return authPrefs.getString("access_token", null)
    }

    /**
     * 获取用户ID
     */
    private fun getUserId(): Long {
        return authPrefs.getLong("user_id", 0L)
    }

    /**
     * 缓存邀请数据
     */
    fun cacheInvitationData(data: InviteCodeRecordResponse) {
        val editor = sharedPreferences.edit()
        editor.putString("cached_invite_code", data.inviteCode)
        // Only the number of invited users is stored, not the list itself.
        editor.putInt("cached_invite_count", data.inviteUserList.size)
        // Starts the five-minute validity window that getCachedInvitationData checks.
        editor.putLong("cache_timestamp", System.currentTimeMillis())
        // apply updates the in-memory values at once and writes to disk in the background.
        editor.apply()
    }

    /**
     * 获取缓存的邀请数据
     */
    fun getCachedInvitationData(): InviteCodeRecordResponse? {
        // With no saved timestamp, the default 0 makes the age huge, so an unwritten cache reads
        // as expired.
        val timestamp = sharedPreferences.getLong("cache_timestamp", 0L)
        val currentTime = System.currentTimeMillis()
        
        // 缓存5分钟
        if (currentTime - timestamp > 5 * 60 * 1000) {
            // The limit is 300000 ms and the test is strictly greater: cached at 1000 and read at
            // 301000 gives 300000 and is still valid, while a read at 301001 returns null.
            return null
        }
        
        // A fresh timestamp alone is not enough; if the code key is absent the method still
        // returns null.
        val inviteCode = sharedPreferences.getString("cached_invite_code", null)
        val invitationCount = sharedPreferences.getInt("cached_invite_count", 0)
        
        return if (inviteCode != null) {
            // The rebuilt record carries only the code with an empty user list, so invited users
            // can't be read from the cache.
            InviteCodeRecordResponse(
                inviteCode = inviteCode,
                inviteUserList = emptyList()
            )
        } else {
            null
        }
    }

    /**
     * 清除缓存
     */
    fun clearCache() {
        val editor = sharedPreferences.edit()
        // All three keys are removed, timestamp included, so the next read fails the expiry check
        // and returns null.
        editor.remove("cached_invite_code")
        editor.remove("cached_invite_count")
        editor.remove("cache_timestamp")
        editor.apply()
    }
}
