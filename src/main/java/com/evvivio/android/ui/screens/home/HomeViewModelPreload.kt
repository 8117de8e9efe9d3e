/*
 * Queues a background Coil image request for each URL so list images load before they are shown.
 */
package com.evvivio.android.ui.screens.home

import android.util.Log

/**
 * 预加载图片
 */
internal fun HomeViewModel.preloadImages(urls: List<String>) {
    // enqueue returns at once, so the log below counts queued requests, not loaded images.
    urls.forEach { url ->
        coil.Coil.imageLoader(appContext)
            .enqueue(coil.request.ImageRequest.Builder(appContext)
                .data(url)
                .build())
    }

    Log.d(TAG, "预加载${urls.size}张列表配图")
}
