@file:JvmName("ReadingRecordManagerKt")

package com.evvivio.android.data.cache

internal const val TAG = "ReadingRecordManager"

/**
 * The check uses >=, so exactly 2000 ms is reported.
 */
internal const val MIN_READING_TIME = 2000L // 最小停留时长，单位毫秒 (2秒)

/**
 * Each periodic tick already exceeds MIN_READING_TIME.
 */
internal const val REPORT_INTERVAL = 30_000L // 上报间隔，单位毫秒 (30秒)
