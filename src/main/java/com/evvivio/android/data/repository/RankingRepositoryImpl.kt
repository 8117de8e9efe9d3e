/*
 * Fetches ranking pages and reports reading records through the ranking HTTP service on the IO
 * dispatcher. Both requests take the access token from the auth repository's current user, not
 * from preferences. They return Error("用户未登录") without a request when there is no user or the
 * token is null or empty. Code 200 gives Success, and any other code gives Error with the server
 * message, falling back to a fixed text only when that message is empty, so a blank but non-empty
 * message passes through. Exceptions become Error with their message or "网络请求失败".
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RankingRequest
import com.evvivio.android.data.model.RankingResponse
import com.evvivio.android.data.model.RankingType
import com.evvivio.android.data.model.ReadingReport
import com.evvivio.android.data.remote.RankingApiService
import com.evvivio.android.util.Resource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 排行榜Repository实现
 */
@Singleton
class RankingRepositoryImpl @Inject constructor(
    private val rankingApiService: RankingApiService,
    private val authRepository: AuthRepository
) : RankingRepository {

    /**
     * 获取排行榜
     */
    override suspend fun getRanking(
        type: RankingType,
        pageIndex: Int,
        pageSize: Int
    ): Resource<RankingResponse> {
        return withContext(Dispatchers.IO) {
            // The token lookup sits inside the try, so an exception from getCurrentUser is also
            // turned into an Error.
            try {
                // 获取 Bearer token
                val accessToken = authRepository.getCurrentUser()?.accessToken
                if (accessToken.isNullOrEmpty()) {
                    return@withContext Resource.Error("用户未登录")
                }
                
                // The type is sent by its value field; the defaults of page 1 and size 20 come
                // from the interface declaration.
                val request = RankingRequest(
                    type.value,
                    pageIndex,
                    pageSize
                )
                
                val response = rankingApiService.getRanking("Bearer $accessToken", request)
                if (response.code == 200) {
                    // Success wraps the whole response, whereas readingReport unwraps only its
                    // data.
                    Resource.Success(response)
                } else {
                    Resource.Error(response.message.ifEmpty { "获取排行榜失败" })
                }
            } catch (e: Exception) {
                Resource.Error(e.message ?: "网络请求失败")
            }
        }
    }

    /**
     * 刷新排行榜
     */
    override suspend fun refreshRanking(
        type: RankingType,
        pageIndex: Int,
        pageSize: Int
    ): Resource<RankingResponse> {
        // A refresh is the same network call as getRanking, with no extra clearing or reloading.
        return getRanking(type, pageIndex, pageSize)
    }

    /**
     * 上报阅读记录
     */
    override suspend fun readingReport(
        url: String,
        md5: String
    ): Resource<Boolean> {
        return withContext(Dispatchers.IO) {
            try {
                // 获取 Bearer token
                val accessToken = authRepository.getCurrentUser()?.accessToken
                if (accessToken.isNullOrEmpty()) {
                    return@withContext Resource.Error("用户未登录")
                }
                
                val request = ReadingReport(
                    url,
                    md5
                )
                
                val response = rankingApiService.readingReport("Bearer $accessToken", request)
                if (response.code == 200) {
                    // Success only reflects code 200; the Boolean inside is the server's data and
                    // can still be false.
                    Resource.Success(response.data)
                } else {
                    Resource.Error(response.message.ifEmpty { "阅读记录上报失败" })
                }
            } catch (e: Exception) {
                Resource.Error(e.message ?: "网络请求失败")
            }
        }
    }
}
