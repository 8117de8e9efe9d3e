/*
 * Starts one Coil request per URL against the app's shared ImageLoader and waits for all of them.
 */
package com.evvivio.android.util

import android.content.Context
import coil.imageLoader
import coil.request.CachePolicy
import coil.request.ImageRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** 列表图片预热：提前把即将出现的图片拉进应用 ImageLoader 的缓存。 */
object SmartImageLoader {

    /**
     * 并发预热 [urls]，失败的图片忽略。[lightweightOnly] 为 true 时只写磁盘缓存、
     * 不解码进内存缓存。
     */
    suspend fun preheatUrls(context: Context, urls: List<String>, lightweightOnly: Boolean) {
        val loader = context.imageLoader
        // coroutineScope returns only after every request has ended; an empty list returns at
        // once.
        coroutineScope {
            // Every URL gets its own async with no concurrency limit, and duplicate URLs are
            // fetched twice.
            urls.map { url ->
                async {
                    val request = ImageRequest.Builder(context)
                        .data(url)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .memoryCachePolicy(if (lightweightOnly) CachePolicy.DISABLED else CachePolicy.ENABLED)
                        .build()
                    // A failed load is caught or comes back as a result, and both are dropped.
                    runCatching { loader.execute(request) }
                }
            }.awaitAll()
        }
    }
}
