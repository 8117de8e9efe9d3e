/*
 * Keeps one app-wide bitmap LRU cache of up to 100 entries, each counting as one toward that
 * limit. No method in this class stores bitmaps in it, so clearing it is the class's only effect
 * on the cache.
 */
package com.evvivio.android.data.cache

import android.content.Context
import android.graphics.Bitmap
import android.util.Log

import androidx.collection.LruCache

import dagger.hilt.android.qualifiers.ApplicationContext

import javax.inject.Inject
import javax.inject.Singleton

import okhttp3.OkHttpClient

@Singleton
class ImageCacheManager @Inject constructor(
    @ApplicationContext private val context: Context,
    private val okHttpClient: OkHttpClient
) {
    private val TAG = "ImageCacheManager"
    
    // 简化版内存缓存
    private val memoryCache = LruCache<String, Bitmap>(100)
    
    init {
        Log.d(TAG, "简化版图片缓存管理器已初始化")
    }
    
    /**
     * 预加载图片 - 简化版
     */
    suspend fun preloadImages(imageUrls: List<String>) {
        // An empty list returns here, before anything is logged.
        if (imageUrls.isEmpty()) return
        
        Log.d(TAG, "预加载 ${imageUrls.size} 张图片 (空实现)")
    }
    
    /**
     * 获取图片 - 简化版
     */
    suspend fun getImage(url: String): Bitmap? {
        // 简化版：总是返回null
        return null
    }
    
    /**
     * 清理所有缓存
     */
    fun clearCache() {
        // Removes every entry from the memory cache; on an empty cache this changes nothing.
        memoryCache.evictAll()
    }
}
