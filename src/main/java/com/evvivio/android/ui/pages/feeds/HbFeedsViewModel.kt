/*
 * Holds the subscribed-feed list as LiveData from the repository and runs the row-menu actions for
 * one feed inside viewModelScope, so the calls stop when the ViewModel is cleared. Each action
 * reports its outcome as a one-shot text on message, for the screen to show.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** 已订阅源列表 + 行菜单动作。 */
@HiltViewModel
class HbFeedsViewModel @Inject constructor(
    private val rssRepository: RssRepository
) : ViewModel() {

    /** 全量源列表。 */
    val feeds: LiveData<List<RssFeed>> = rssRepository.getAllFeeds()

    /**
     * With no replay, texts sent while nothing collects are lost. The 8-slot buffer lets tryEmit
     * succeed without suspending while a collector is slow; once the buffer is full, tryEmit
     * returns false and the text is dropped.
     */
    private val _message = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val message: SharedFlow<String> = _message.asSharedFlow()

    private fun toast(text: String) { _message.tryEmit(text) }

    /** 重新抓取 → 「已重新抓取「X」」/ 抓取失败。 */
    fun resync(feed: RssFeed) {
        viewModelScope.launch {
            // Loading produces no text, so only a finished sync is reported.
            when (val r = rssRepository.synchronizeFeed(feed.id)) {
                is Resource.Success -> toast("已重新抓取「${feed.title}」")
                is Resource.Error -> toast("抓取失败：${r.message}")
                Resource.Loading -> Unit
            }
        }
    }

    /** 全部标为已读 → 「已把「X」标记为已读」。 */
    fun markAllRead(feed: RssFeed) {
        viewModelScope.launch {
            rssRepository.markAllArticlesReadInFeed(feed.id)
            // The text follows only a normal return; if the repository call throws, the coroutine
            // ends before it.
            toast("已把「${feed.title}」标记为已读")
        }
    }

    /** 删除源 → 「已取消订阅「X」」。 */
    fun unsubscribe(feed: RssFeed) {
        viewModelScope.launch {
            rssRepository.deleteFeed(feed.id)
            toast("已取消订阅「${feed.title}」")
        }
    }

    fun renameNotReady() = toast("重命名尚未开放")
    fun moveGroupNotReady() = toast("移动分组尚未开放")
}
