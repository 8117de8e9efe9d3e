/*
 * Sums the byte lengths of every regular file under the image cache directory, walking nested
 * folders top-down. Nothing is read or deleted.
 */
package com.evvivio.android.data.cache

import android.content.Context
import java.io.File
import okhttp3.OkHttpClient

/**
 * 图片磁盘缓存的统计入口：缓存目录是 `cacheDir/image_cache`，即应用 ImageLoader 写入的目录。
 */
class SimpleImageCache(
    context: Context,
    okHttpClient: OkHttpClient
) {
    private val cacheDir = File(context.cacheDir, "image_cache")

    /** 缓存目录下所有文件的总字节数；目录不存在时为 0。 */
    fun getCacheSize(): Long =
        cacheDir.walkTopDown().filter { it.isFile }.sumOf { it.length() }
}
