/*
 * Hilt module in the singleton component that builds the two image caches, each from the
 * application Context and whatever OkHttpClient binding the component supplies.
 */
package com.evvivio.android.di

import android.content.Context
import com.evvivio.android.data.cache.ImageCacheManager
import com.evvivio.android.data.cache.SimpleImageCache
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton
import okhttp3.OkHttpClient

/**
 * 图片缓存。
 */
@Module
@InstallIn(SingletonComponent::class)
object CacheModule {

    @Provides
    @Singleton
    fun provideImageCacheManager(@ApplicationContext context: Context, okHttpClient: OkHttpClient): ImageCacheManager =
        ImageCacheManager(context, okHttpClient)

    /**
     * This is a separate singleton, so SimpleImageCache gets its own instance, not shared with
     * ImageCacheManager.
     */
    @Provides
    @Singleton
    fun provideSimpleImageCache(@ApplicationContext context: Context, okHttpClient: OkHttpClient): SimpleImageCache =
        SimpleImageCache(context, okHttpClient)
}
