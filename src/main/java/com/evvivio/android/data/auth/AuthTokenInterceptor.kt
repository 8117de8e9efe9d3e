/*
 * OkHttp interceptor that only acts on requests already carrying a non-blank Authorization header.
 * If the local expiry has passed, it first swaps in a refreshed token. On a 401 it asks the
 * refresher for a token other than the rejected one and replays the request once.
 */
package com.evvivio.android.data.auth

import javax.inject.Inject
import javax.inject.Singleton
import okhttp3.Interceptor
import okhttp3.Response

/**
 * 给所有带 Authorization 头的请求注入最新 bearer token:
 * - 本地认为已过期时先主动刷新。
 * - 服务器返回 401 时强制刷新一次并重放请求。
 * 刷新本身由 [AuthTokenRefresher] 加锁串行执行。
 */
@Singleton
class AuthTokenInterceptor @Inject constructor(
    private val refresher: AuthTokenRefresher,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()
        // 没有 Authorization 头就不需要动,直接放行。
        val hasAuth = original.header("Authorization")?.isNotBlank() == true
        if (!hasAuth) return chain.proceed(original)

        // 1) 过期主动刷新:失败返回 null 就带着旧 AT 继续。
        val currentAccess = if (refresher.isExpired()) {
            refresher.refreshBlocking()
        } else null
        val request = if (currentAccess != null) {
            original.newBuilder()
                .header("Authorization", "Bearer $currentAccess")
                .build()
        } else original

        val response = chain.proceed(request)

        // 2) 服务器仍然返回 401:再强制刷新一次。
        if (response.code == 401) {
            val rejected = request.header("Authorization")?.removePrefix("Bearer ")
            // If no new token comes back, the 401 response is returned unchanged. Otherwise it is
            // closed before the retry, because OkHttp will not proceed again while the earlier
            // response is still open.
            val fresh = refresher.refreshBlocking(force = true, rejected = rejected) ?: return response
            response.close()
            return chain.proceed(
                request.newBuilder().header("Authorization", "Bearer $fresh").build()
            )
        }
        return response
    }
}
