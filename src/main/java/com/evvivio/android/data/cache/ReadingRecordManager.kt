/*
 * Tracks one article at a time: startReading hashes the URL, stamps a start time and launches a
 * loop in the caller's scope that, every REPORT_INTERVAL, stores the elapsed time and reports once
 * it reaches MIN_READING_TIME. updateProgress keeps the highest scroll fraction seen, and
 * finishReading sends a last report, cancels the loop and clears the shared state. Each report
 * runs in its own IO coroutine, so it can complete after the state is cleared.
 */
package com.evvivio.android.data.cache

import android.util.Log
import com.evvivio.android.data.repository.RankingRepository
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * As a singleton, all callers share one currentArticle and startTime, and calling startReading
 * again replaces the previous article without sending it a final report.
 */
@Singleton
class ReadingRecordManager @Inject constructor(
    private val rankingRepository: RankingRepository
) {
    // 当前阅读的文章
    private var currentArticle: ArticleRecord? = null
    
    // 开始阅读时间
    private var startTime: Long = 0
    
    // 定时上报任务
    private var reportingJob: Job? = null
    
    // 文章阅读记录
    data class ArticleRecord(
        val url: String,
        val md5: String,
        val title: String?,
        var totalDuration: Long = 0,      // 总停留时长（毫秒）
        var lastReportTime: Long = 0,     // 上次上报时间
        var maxScrollProgress: Double = 0.0  // 最大滚动进度（0-1）
    )
    
    /**
     * 开始阅读文章
     */
    fun startReading(articleUrl: String, articleTitle: String? = null, coroutineScope: CoroutineScope) {
        val md5 = MD5Util.generateMD5(articleUrl)
        currentArticle = ArticleRecord(
            url = articleUrl,
            md5 = md5,
            title = articleTitle,
            lastReportTime = System.currentTimeMillis()
        )
        startTime = System.currentTimeMillis()
        
        // 启动定时上报任务（每30秒上报一次）
        reportingJob?.cancel()
        /**
         * The loop wakes after each delay, so the first report comes at about 30000 ms elapsed,
         * when 30000 >= 2000 passes the threshold.
         */
        reportingJob = coroutineScope.launch {
            while (currentArticle != null) {
                delay(REPORT_INTERVAL)
                currentArticle?.let { record ->
                    val duration = System.currentTimeMillis() - startTime
                    // Overwritten with the total time since startTime rather than added to, so
                    // repeated ticks never double-count.
                    record.totalDuration = duration
                    
                    // 只有停留时长超过最小阈值才上报
                    if (duration >= MIN_READING_TIME) {
                        reportReadingRecord(record)
                    }
                }
            }
        }
        
        Log.d(TAG, "开始阅读文章: $articleTitle")
    }
    
    /**
     * 更新阅读进度（滚动到某个位置）
     */
    fun updateProgress(progress: Double) {
        // Progress only grows: 0.4 followed by 0.3 keeps 0.4, and calls made while no article is
        // open are ignored.
        currentArticle?.let { record ->
            if (progress > record.maxScrollProgress) {
                record.maxScrollProgress = progress
            }
        }
    }
    
    /**
     * 结束阅读
     */
    fun finishReading() {
        // A visit of 1500 ms is below the threshold, so nothing is sent, but it is still logged
        // and cleared.
        currentArticle?.let { record ->
            val duration = System.currentTimeMillis() - startTime
            
            // 只有停留时长超过最小阈值才上报
            if (duration >= MIN_READING_TIME) {
                // 计算最终停留时长
                record.totalDuration = duration
                reportReadingRecord(record, isFinal = true)
            }
            
            Log.d(TAG, "结束阅读文章: ${record.title}, 总时长: ${duration}ms")
        }
        
        // 取消定时任务
        reportingJob?.cancel()
        reportingJob = null
        currentArticle = null
        startTime = 0
    }
    
    /**
     * 上报阅读记录到服务器
     */
    private fun reportReadingRecord(record: ArticleRecord, isFinal: Boolean = false) {
        // 使用 IO 调度器在后台执行网络请求
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Only the URL and its MD5 are sent; duration and scroll progress stay local.
                val result = rankingRepository.readingReport(
                    url = record.url,
                    md5 = record.md5
                )
                
                when (result) {
                    is Resource.Success -> {
                        record.lastReportTime = System.currentTimeMillis()
                        Log.d(TAG, "阅读记录上报成功: ${record.title}${if (isFinal) " (最终记录)" else ""}")
                    }
                    is Resource.Error -> {
                        Log.e(TAG, "阅读记录上报失败: ${result.message}")
                    }
                    Resource.Loading -> TODO()
                }
            } catch (e: Exception) {
                Log.e(TAG, "阅读记录上报异常: ${e.message}")
            }
        }
    }
    
    /**
     * 获取当前阅读统计
     */
    fun getCurrentStats(): String? {
        // Returns null when no article is open; 45300 ms and progress 0.634 give 45 seconds and
        // 63%, since both are truncated.
        return currentArticle?.let { record ->
            val duration = (System.currentTimeMillis() - startTime) / 1000
            "阅读时长: ${duration}秒, 进度: ${(record.maxScrollProgress * 100).toInt()}%"
        }
    }
}

internal const val TAG = "ReadingRecordManager"

internal const val MIN_READING_TIME = 2000L // 最小停留时长，单位毫秒 (2秒)

internal const val REPORT_INTERVAL = 30_000L // 上报间隔，单位毫秒 (30秒)
