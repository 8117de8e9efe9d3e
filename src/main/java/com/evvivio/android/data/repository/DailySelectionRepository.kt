/*
 * Loads article-type counts and paged article lists from DailySelectionApiService and keeps each
 * result in memory for thirty minutes. Both public methods follow the same sequence. Unless
 * forceRefresh is set, a fresh cache hit returns at once. Otherwise the request runs on
 * Dispatchers.IO, and a response code of 200 becomes Success and is stored with its timestamp. On
 * failure, any earlier stored value is returned instead, even a stale one. The type entry and the
 * page map are only read or written while holding the single lock object.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.ArticleType
import com.evvivio.android.data.model.DailySelectionArticle
import com.evvivio.android.data.model.DailySelectionRequest
import com.evvivio.android.data.remote.DailySelectionApiService
import com.evvivio.android.util.Resource

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class DailySelectionRepository @Inject constructor(
    private val apiService: DailySelectionApiService
) {

    /**
     * The cached value paired with the wall-clock millisecond at which it was stored, which
     * isFresh measures from.
     */
    private class Entry<T>(val value: T, val at: Long)

    private var typeEntry: Entry<List<ArticleType>>? = null

    // 按访问顺序淘汰的分页缓存（LRU）
    private val pageEntries = object : LinkedHashMap<String, Entry<Pair<List<DailySelectionArticle>, Int>>>(
        16, 0.75f, true
    ) {
        // The map is access-ordered because its third constructor argument is true, so each read
        // moves an entry to the end; a put that raises the size to 61 evicts the least recently
        // used page.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Entry<Pair<List<DailySelectionArticle>, Int>>>): Boolean =
            size > MAX_PAGE_CACHE
    }

    private val lock = Any()

    /**
     * An entry stored at time t stays fresh until t + 1,800,000 ms.
     */
    private fun isFresh(entry: Entry<*>): Boolean = System.currentTimeMillis() - entry.at < CACHE_TTL_MS

    suspend fun getArticleTypeCountList(forceRefresh: Boolean = false): Resource<List<ArticleType>> {
        if (!forceRefresh) {
            // A return inside synchronized exits the whole function, and the monitor is released
            // as the block unwinds.
            synchronized(lock) { typeEntry?.takeIf { isFresh(it) }?.let { return Resource.Success(it.value) } }
        }
        val result = withContext(Dispatchers.IO) {
            try {
                val response = apiService.getArticleTypeCountList()
                if (response.code == 200) Resource.Success(response.data)
                else Resource.Error(response.message)
            } catch (e: Exception) {
                Resource.Error("获取文章类型统计失败：${e.message}")
            }
        }
        // 请求失败时回退到已有缓存（不论是否过期）
        if (result is Resource.Success) synchronized(lock) {
            // On failure, the else branch turns any earlier entry into Success, so the caller sees
            // no error while a cached value exists.
            typeEntry = Entry(result.data, System.currentTimeMillis())
        } else synchronized(lock) { typeEntry }?.let { return Resource.Success(it.value) }
        return result
    }

    suspend fun getPageTypeArticle(
        pageIndex: Int,
        pageSize: Int,
        typeId: String,
        forceRefresh: Boolean = false
    ): Resource<Pair<List<DailySelectionArticle>, Int>> {
        // The key joins every request parameter; for example, type "3", page 2 and size 20 give
        // "3#2#20", so the same page at a different size is cached separately.
        val key = "$typeId#$pageIndex#$pageSize"
        if (!forceRefresh) {
            synchronized(lock) { pageEntries[key]?.takeIf { isFresh(it) }?.let { return Resource.Success(it.value) } }
        }
        val result = withContext(Dispatchers.IO) {
            try {
                val response = apiService.getPageTypeArticle(DailySelectionRequest(pageIndex, pageSize, typeId))
                if (response.code == 200) {
                    // The pair holds this page's articles and the server-reported total.
                    Resource.Success(Pair(response.data, response.total))
                } else {
                    Resource.Error(response.message)
                }
            } catch (e: Exception) {
                Resource.Error("获取文章列表失败：${e.message}")
            }
        }
        if (result is Resource.Success) synchronized(lock) {
            // A failed request with no stored value for this key returns the Error unchanged.
            pageEntries[key] = Entry(result.data, System.currentTimeMillis())
        } else synchronized(lock) { pageEntries[key] }?.let { return Resource.Success(it.value) }
        return result
    }

    private companion object {
        const val CACHE_TTL_MS = 30 * 60 * 1000L
        const val MAX_PAGE_CACHE = 60
    }
}
