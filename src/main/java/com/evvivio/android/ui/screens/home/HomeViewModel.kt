package com.evvivio.android.ui.screens.home

// 同步冷却时间（毫秒），5分钟内不重复同步站点
private const val SYNC_MIN_INTERVAL_MS = 5 * 60 * 1000L

// 静默预加载图片数量
private const val MAX_PRELOAD_IMAGES = 12
