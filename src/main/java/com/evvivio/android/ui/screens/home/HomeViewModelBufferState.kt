/*
 * Links buffer manager states to the home screen: a ready state starts the first load, and an
 * error state becomes a loading error.
 */
package com.evvivio.android.ui.screens.home

import android.util.Log

import com.evvivio.android.data.cache.ArticleBufferManager

/** 处理缓冲区状态 */
internal fun HomeViewModel.handleBufferState(state: ArticleBufferManager.BufferState) {
    when (state) {
        is ArticleBufferManager.BufferState.Ready -> {
            Log.d(TAG, "缓冲管理器准备就绪，开始加载文章")
            // Only an empty, non-null list starts loading, so a null list or articles already on
            // screen are left alone.
            if (_articles.value?.isEmpty() == true) {
                loadInitialArticles()
            }
        }
        is ArticleBufferManager.BufferState.Error -> {
            Log.e(TAG, "缓冲管理器错误: ${state.message}")
            _loadingState.value = HomeViewModel.LoadingState.Error(state.message)
        }
        else -> { }
    }
}
