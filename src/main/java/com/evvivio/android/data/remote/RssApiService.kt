/*
 * Fetches a page of RSS source listings from the backend through ApiClient and keeps recent pages
 * in a small in-memory cache keyed by the query. A call first serves a cached page younger than
 * CACHE_TTL_MS unless forceRefresh is set. Otherwise it tries the POST up to REQUEST_ATTEMPTS
 * times, each with its own timeout, and caches any success. When every attempt fails, it falls
 * back to any cached page for that key, however old. The cache and its lock are shared by all
 * callers of this singleton.
 */
package com.evvivio.android.data.remote

import com.google.gson.reflect.TypeToken
import com.evvivio.android.data.model.RssListRequest
import com.evvivio.android.data.model.RssListResponse
import java.net.SocketTimeoutException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

@Singleton
class RssApiService @Inject constructor(
    private val apiClient: ApiClient
) {
    /**
     * A cached page plus the wall-clock millis at which it was stored, which isFresh compares
     * against the TTL.
     */
    private class Entry(val value: RssListResponse, val at: Long)

    // Small access-ordered LRU of recently fetched pages; stale entries are
    // still used as a fallback when every request attempt fails.
    private val cache = object : LinkedHashMap<String, Entry>(16, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry>): Boolean {
            return size > MAX_CACHE
        }
    }
    private val lock = Any()

    private companion object {
        const val TIMEOUT_MESSAGE = "读取推荐源超时"
        const val REQUEST_TIMEOUT_MS = 2_500L
        const val REQUEST_ATTEMPTS = 3
        const val MAX_CACHE = 60
        const val CACHE_TTL_MS = 30 * 60 * 1000L
    }

    private fun isFresh(entry: Entry): Boolean {
        return System.currentTimeMillis() - entry.at < CACHE_TTL_MS
    }

    suspend fun getRssList(
        pageIndex: Int = 1,
        pageSize: Int = 20,
        key: String = "",
        language: String = "zh-CN",
        forceRefresh: Boolean = false
    ): Result<RssListResponse> = withContext(Dispatchers.IO) {
        // Example: key "tech", page 2, size 20 and zh-CN give "tech#2#20#zh-CN", so changing any
        // one parameter uses a separate entry.
        val cacheKey = "$key#$pageIndex#$pageSize#$language"
        if (!forceRefresh) {
            // Even a read takes the lock, because get on an access-ordered LinkedHashMap moves the
            // entry to the tail and so changes the map.
            synchronized(lock) { cache[cacheKey]?.takeIf { isFresh(it) } }?.let {
                return@withContext Result.success(it.value)
            }
        }

        val request = RssListRequest(pageIndex, pageSize, key, language)
        val responseType = object : TypeToken<RssListResponse>() {}.type

        var lastResult: Result<RssListResponse> =
            Result.failure(SocketTimeoutException(TIMEOUT_MESSAGE))
        // Three attempts of 2,500 ms each mean that runs of timeouts wait at most about 7.5 s
        // before the cache fallback.
        repeat(REQUEST_ATTEMPTS) { attempt ->
            val result = withTimeoutOrNull(REQUEST_TIMEOUT_MS) {
                apiClient.post<RssListResponse>(
                    path = "api/opml/get_rss_list",
                    body = request,
                    typeOfT = responseType
                )
            } ?: run {
                lastResult = Result.failure(SocketTimeoutException(TIMEOUT_MESSAGE))
                // Works as a continue: a timed-out attempt only records the timeout failure and
                // moves on to the next attempt.
                return@repeat
            }

            if (result.isSuccess) {
                result.getOrNull()?.let { value ->
                    synchronized(lock) { cache[cacheKey] = Entry(value, System.currentTimeMillis()) }
                }
                return@withContext result
            }

            lastResult = result

            // Only timeouts and non-API failures are retried; API errors are
            // returned as they are.
            val exception = result.exceptionOrNull()
            if (exception is ApiClient.ApiException) {
                return@withContext result
            }
        }

        synchronized(lock) { cache[cacheKey] }?.let {
            return@withContext Result.success(it.value)
        }
        lastResult
    }
}
