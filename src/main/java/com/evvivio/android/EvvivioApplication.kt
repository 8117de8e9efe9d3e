/*
 * Startup entry point for the app. `onCreate` saves a static instance, applies the saved language
 * and purges legacy secret copies. It then starts four independent IO coroutines: default-feed
 * import, expired-article purge, article buffer setup and read-status cache cleanup. Because these
 * run concurrently, they finish in no fixed order; the feed import also re-runs buffer setup when
 * it completes. Last, it reschedules background sync. The class also supplies Coil's image loader
 * and WorkManager's configuration, both built from injected objects.
 */
package com.evvivio.android

import android.app.Application
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.hilt.work.HiltWorkerFactory
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import coil.memory.MemoryCache
import coil.request.CachePolicy
import com.evvivio.android.data.cache.ArticleBufferManager
import com.evvivio.android.data.cache.SimpleImageCache
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.data.repository.ReadStatusCacheRepository
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.data.sync.HbSyncScheduler
import com.evvivio.android.utils.LocaleHelper
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

@HiltAndroidApp
class EvvivioApplication : Hilt_EvvivioApplication(), ImageLoaderFactory, Configuration.Provider {

    @Inject
    lateinit var rssRepository: RssRepository

    @Inject
    lateinit var readStatusCacheRepository: ReadStatusCacheRepository
    
    @Inject
    lateinit var articleBufferManager: ArticleBufferManager

    @Inject
    lateinit var simpleImageCache: SimpleImageCache

    @Inject
    lateinit var okHttpClient: OkHttpClient

    @Inject
    lateinit var workerFactory: HiltWorkerFactory

    companion object {
        private const val TAG = "EvvivioApplication"
        /**
         * Assigned as the first step of `onCreate`. Reading it before then throws
         * `UninitializedPropertyAccessException`, because it is a `lateinit` property.
         */
        lateinit var instance: EvvivioApplication
            private set
    }

    override fun onCreate() {
        // With `@HiltAndroidApp`, the `@Inject` fields are filled during `super.onCreate()`, so
        // every step below that touches them must come after this call.
        super.onCreate()
        instance = this

        // 初始化语言设置
        initLocale()

        // 清理旧版密钥副本
        HbSettings.purgeLegacySecretCopies(this)

        // 检查并加载默认RSS源
        checkAndLoadDefaultRss()

        // 清理超过保留期的文章
        purgeExpiredArticles()

        // 初始化文章缓冲管理器
        initArticleBufferManager()

        // 清理过期缓存
        cleanExpiredCache()
        
        // 调度后台同步任务
        ensureBackgroundSync()

        Log.d(TAG, "简单图片缓存大小: ${simpleImageCache.getCacheSize()}")
    }

    /**
     * 初始化应用语言设置
     */
    private fun initLocale() {
        // Any exception is caught and logged so a locale failure never stops the rest of startup.
        try {
            val language = LocaleHelper.getLanguage(this)
            Log.d(TAG, "正在设置应用语言: $language")

            // 确保应用启动时使用正确的语言
            LocaleHelper.setLocale(this, language)

            // 同步到 AppCompat 的应用语言
            val locales = when (language) {
                "zh" -> LocaleListCompat.forLanguageTags("zh-CN")
                "en" -> LocaleListCompat.forLanguageTags("en-US")
                else -> LocaleListCompat.forLanguageTags("zh-CN")
            }
            // Language codes map to tags: "zh" gives zh-CN, "en" gives en-US, and any other value,
            // such as "fr", falls back to zh-CN.
            AppCompatDelegate.setApplicationLocales(locales)
        } catch (e: Exception) {
            Log.e(TAG, "设置应用语言失败", e)
        }
    }
    
    /**
     * Coil calls this to build its loader. Because `respectCacheHeaders(false)` is set, cached
     * images are kept whatever Cache-Control headers the server sends.
     */
    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(this)
            .memoryCache {
                // Caps the in-memory bitmap cache at 25% of the memory Coil treats as available to
                // the app.
                MemoryCache.Builder(this)
                    .maxSizePercent(0.25)
                    .build()
            }
            .diskCache {
                // The disk cache lives in `cacheDir/image_cache` and is capped at 100 * 1024 *
                // 1024 = 104,857,600 bytes. The OkHttp block below uses `newBuilder()`, so image
                // requests share the injected client's pool and dispatcher. The 15-second timeouts
                // and `HotlinkInterceptor` apply only to this derived client, not to the injected
                // one.
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(100 * 1024 * 1024)
                    .build()
            }
            .okHttpClient {
                // 使用注入的OkHttpClient
                okHttpClient.newBuilder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .addInterceptor(com.evvivio.android.data.remote.HotlinkInterceptor())
                    .build()
            }
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .allowHardware(true)
            .allowRgb565(true)
            .respectCacheHeaders(false)
            .crossfade(true)
            .build()
    }

    /**
     * Workers are created through the injected `HiltWorkerFactory`, so they can receive injected
     * dependencies.
     */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder()
            .setWorkerFactory(workerFactory)
            .build()

    /**
     * 根据设置调度后台同步任务
     */
    private fun ensureBackgroundSync() {
        // A scheduling failure is only logged and does not abort startup.
        try {
            HbSyncScheduler.reschedule(this)
        } catch (e: Exception) {
            Log.e(TAG, "下发后台同步任务失败", e)
        }
    }
    
    /**
     * 清理超过保留期限的文章
     */
    private fun purgeExpiredArticles() {
        // Each helper creates its own `MainScope` and never cancels it, so the job runs until it
        // completes or the process ends. `Dispatchers.IO` keeps the database work off the main
        // thread.
        kotlinx.coroutines.MainScope().launch(Dispatchers.IO) {
            try {
                val retentionDays = HbSettings.retentionDays(this@EvvivioApplication)
                // The repository returns how many rows it deleted; the log is written only when
                // that count is above zero.
                val deleted = rssRepository.purgeExpiredArticles(retentionDays)
                if (deleted > 0) {
                    Log.d(TAG, "已清理 $deleted 篇超期文章（保留 $retentionDays 天）")
                }
            } catch (e: Exception) {
                Log.e(TAG, "清理超期文章失败", e)
            }
        }
    }
    
    /**
     * 初始化文章缓冲管理器
     */
    private fun initArticleBufferManager() {
        // 在后台线程中初始化，避免阻塞UI
        kotlinx.coroutines.MainScope().launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始初始化文章缓冲管理器")
                // This can run twice in one launch: once from `onCreate` and again after a
                // default-feed import completes. The first call may therefore overlap with that
                // import.
                articleBufferManager.initialize()
                Log.d(TAG, "文章缓冲管理器初始化完成")
            } catch (e: Exception) {
                Log.e(TAG, "初始化文章缓冲管理器失败", e)
            }
        }
    }
    
    /**
     * 清理过期的缓存数据
     */
    private fun cleanExpiredCache() {
        // 在后台线程中执行缓存清理
        kotlinx.coroutines.MainScope().launch(Dispatchers.IO) {
            try {
                Log.d(TAG, "开始清理过期缓存")
                // Cleanup runs before the stats query, so the counts logged below reflect the
                // state after cleanup.
                readStatusCacheRepository.cleanExpiredCache()
                
                val stats = readStatusCacheRepository.getCacheStats()
                Log.d(TAG, "缓存清理完成: 总记录=${stats.totalCount}, 有效记录=${stats.validCount}, 过期记录=${stats.expiredCount}")
            } catch (e: Exception) {
                Log.e(TAG, "清理过期缓存失败", e)
            }
        }
    }

    /**
     * 检查是否已有RSS源，如果没有则加载默认源
     */
    private fun checkAndLoadDefaultRss() {
        // 在后台线程中检查和加载RSS源
        kotlinx.coroutines.MainScope().launch(Dispatchers.IO) {
            try {
                // 直接检查数据库中是否有RSS源
                val hasFeeds = rssRepository.hasFeeds()
                
                // Defaults are imported only when the database holds no feeds; any existing feed
                // skips the import entirely.
                if (!hasFeeds) {
                    Log.d(TAG, "没有找到RSS源，开始加载默认源")
                    // `collect` suspends this coroutine until the import flow ends, logging each
                    // progress event in turn.
                    rssRepository.loadDefaultFeeds().collect { progress ->
                        when(progress) {
                            is RssRepository.ImportProgress.Start -> 
                                Log.d(TAG, "开始导入默认RSS源")
                            is RssRepository.ImportProgress.TotalCount -> 
                                Log.d(TAG, "总共有${progress.count}个RSS源")
                            is RssRepository.ImportProgress.Progress -> {
                                // `alreadyExists` marks feeds already stored, which are logged
                                // without an article count.
                                if (progress.alreadyExists) {
                                    Log.d(TAG, "RSS源已存在: ${progress.current}/${progress.total} - ${progress.feedTitle}")
                                } else {
                                    Log.d(TAG, "导入进度: ${progress.current}/${progress.total} - ${progress.feedTitle}, 文章数: ${progress.articleCount}")
                                }
                            }
                            is RssRepository.ImportProgress.Error ->
                                Log.e(TAG, "导入'${progress.feedTitle}'失败: ${progress.message}")
                            is RssRepository.ImportProgress.Complete -> {
                                // On `Complete`, buffer setup is launched again so the buffer can
                                // pick up the newly imported feeds.
                                Log.d(TAG, "默认RSS源导入完成，共导入${progress.count}个源")
                                // RSS源加载完成后初始化文章缓冲
                                initArticleBufferManager()
                            }
                            is RssRepository.ImportProgress.Failed -> 
                                Log.e(TAG, "导入默认RSS源失败: ${progress.message}")
                        }
                    }
                } else {
                    Log.d(TAG, "已存在RSS源，跳过默认源加载")
                }
            } catch (e: Exception) {
                // This catches exceptions thrown by `hasFeeds` or during collection. A `Failed`
                // event emitted by the flow is logged in the `when` branch above instead.
                Log.e(TAG, "检查或加载默认RSS源时出错", e)
            }
        }
    }
}
