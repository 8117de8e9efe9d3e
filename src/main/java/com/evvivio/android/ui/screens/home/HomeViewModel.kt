/*
 * Feeds the home screen's article list from ArticleBufferManager: it pages articles into LiveData,
 * maps buffer events onto loadingState, and starts a throttled background RSS sync on refresh. The
 * init block starts three collectors on viewModelScope, for buffer state, feedsChanged and
 * contentUpdated, which rebuild the list from the buffer's first page or patch single entries.
 * loadInitialArticles, selectFeed and refreshContent reopen a bucket through activateFeed, and
 * loadMoreArticles then appends loadNextPage results while _bufferEnd and _loadMoreState gate the
 * paging. Per-article content loading, retry and the failure flag change one entry of _articles
 * and store its status through updateArticleLoadingStatus without touching loadingState.
 */
package com.evvivio.android.ui.screens.home

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.cache.ArticleBufferManager
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.NetworkUtil
import com.evvivio.android.util.Resource
import com.evvivio.android.util.SmartImageLoader
import dagger.hilt.android.lifecycle.HiltViewModel
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest

// 同步冷却时间（毫秒），5分钟内不重复同步站点
private const val SYNC_MIN_INTERVAL_MS = 5 * 60 * 1000L

// 静默预加载图片数量
private const val MAX_PRELOAD_IMAGES = 12

/**
 * The constructor properties are internal so the block classes in this package can reach the
 * repository and the buffer through the view model.
 */
@HiltViewModel
class HomeViewModel @Inject constructor(
    internal val rssRepository: RssRepository,  // ✅ 用于RSS源列表与同步
    internal val bufferManager: ArticleBufferManager,  // ✅ 用于文章优先从缓存加载
    @ApplicationContext internal val appContext: Context
) : ViewModel() {
    
    /**
     * Internal so the block classes in this package log under the same tag.
     */
    internal val TAG = "HomeViewModel"
    
    // 页面加载状态
    sealed class LoadingState {
        /**
         * Refreshing differs from Loading in that the Ready observer leaves the list alone while
         * it is set; Success carries the size of the page just shown, not of the whole cache.
         */
        object Initial : LoadingState()
        object Loading : LoadingState()
        object Refreshing : LoadingState()
        object Empty : LoadingState()
        data class Success(val count: Int) : LoadingState()
        data class Error(val message: String) : LoadingState()
    }
    
    // RSS同步状态 - 使用LiveData观察者模式
    internal val _syncStatus = MutableLiveData<Resource<Int>>()
    
    // 文章列表 - 使用LiveData
    internal val _articles = MutableLiveData<List<Article>>(emptyList())
    val articles: LiveData<List<Article>> = _articles
    
    // RSS同步状态 - 暴露为LiveData
    val syncStatus: LiveData<Resource<Int>> = _syncStatus
    
    // 加载状态 
    internal val _loadingState = MutableStateFlow<LoadingState>(LoadingState.Initial)
    val loadingState: StateFlow<LoadingState> = _loadingState
    
    // 加载更多状态
    sealed class LoadMoreState {
        /**
         * Loading also serves as the re-entry guard of loadMoreArticles; NoMoreData is set only
         * when a page comes back empty.
         */
        object Idle : LoadMoreState()
        object Loading : LoadMoreState()
        object Success : LoadMoreState()
        object NoMoreData : LoadMoreState()
        data class Error(val message: String) : LoadMoreState()
    }
    
    private val _loadMoreState = MutableStateFlow<LoadMoreState>(LoadMoreState.Idle)
    val loadMoreState: StateFlow<LoadMoreState> = _loadMoreState
    
    // 缓存结束标记
    private val _bufferEnd = MutableStateFlow(false)
    /**
     * Once true, loadMoreArticles returns early; each first-page load recomputes it from
     * hasMoreArticles.
     */
    val bufferEnd: StateFlow<Boolean> = _bufferEnd
    
    // 抽屉开关状态
    private val _drawerOpen = MutableStateFlow(false)
    val drawerOpen: StateFlow<Boolean> = _drawerOpen
    
    // 滚动到顶部的触发器
    private val _scrollToTop = MutableStateFlow(0)
    /**
     * A counter rather than a flag: each increment is a new value, so a StateFlow that skips equal
     * values still emits every scroll request.
     */
    val scrollToTop: StateFlow<Int> = _scrollToTop
    
    // 选中的 feedId，null 表示全部文章
    internal val _selectedFeedId = MutableStateFlow<String?>(null)
    /**
     * Read by loadInitialArticles to pick the bucket activateFeed opens, and by the Ready
     * observer, which replaces the list only for the all-articles view.
     */
    val selectedFeedId: StateFlow<String?> = _selectedFeedId
    
    // RSS源数据流
    val feeds: LiveData<List<RssFeed>> = rssRepository.getAllFeeds()
    
    // 添加RSS同步状态跟踪
    internal val _isSyncingFeeds = MutableStateFlow(false)
    /**
     * Checked by refreshContent before it asks for a sync slot; cleared in that sync's finally
     * block or by ClearSyncingFlag.
     */
    val isSyncingFeeds: StateFlow<Boolean> = _isSyncingFeeds
    
    // 初始化
    init {
        // Observers see Loading until the first sync posts a result.
        _syncStatus.value = Resource.Loading
        
        // 加载初始数据
        loadInitialArticles()
        
        // 观察缓存状态
        viewModelScope.launch {
            // collectLatest cancels the handler of an older state when a newer one arrives;
            // loadInitialArticles launches its own coroutine, so a load it starts is not cancelled
            // with the handler.
            bufferManager.bufferState.collectLatest { state ->
                when (state) {
                    is ArticleBufferManager.BufferState.Idle -> {
                        // A first-page load in progress keeps its Loading state; any other state
                        // returns to Initial.
                        if (_loadingState.value !is LoadingState.Loading) {
                            _loadingState.value = LoadingState.Initial
                        }
                    }
                    is ArticleBufferManager.BufferState.Loading -> {
                        // Any other state, including Refreshing and Success, is switched to
                        // Loading.
                        if (_loadingState.value !is LoadingState.Loading) {
                            _loadingState.value = LoadingState.Loading
                        }
                    }
                    is ArticleBufferManager.BufferState.Ready -> {
                        // 数据加载完成，更新文章列表
                        val bufferArticles = bufferManager.getCachedArticlesCopy()
                        // This is true only for the all-articles view when it is still Loading
                        // with an empty list and the buffer already holds articles. The list is
                        // then not replaced from this observer: handleBufferState loads the first
                        // page instead.
                        val isReaddedWhileLoading =
                            _loadingState.value is LoadingState.Loading &&
                            _selectedFeedId.value == null &&
                            _articles.value?.isEmpty() == true &&
                            bufferArticles.isNotEmpty()

                        // Example: Loading, no feed selected, empty list, buffer holding 40
                        // articles gives isReaddedWhileLoading true and handleBufferState runs;
                        // Refreshing with any contents does nothing, as refreshContent sets the
                        // list itself.
                        if (_loadingState.value is LoadingState.Refreshing || isReaddedWhileLoading) {
                            // 刷新或恢复期间保持 Refreshing / Loading，不干扰
                            if (isReaddedWhileLoading) handleBufferState(state)
                        } else if (bufferArticles.isNotEmpty()) {
                            // 仅在当前未选中任何源时才主动推送更新
                            if (_selectedFeedId.value == null) {
                                // Only when no feed is selected; a selected feed keeps its own
                                // list. The list starts again from the first page of the ready
                                // buffer: the whole copy would hold the pages that
                                // loadMoreArticles appends next, and each article twice.
                                loadInitialArticles()
                            }
                        } else {
                            // 缓存为空：根据有无 RSS 源区分「正在添加」和「无内容」
                            val hasFeeds = feeds.value?.isNotEmpty() == true
                            // hasFeeds uses the last value of the feeds LiveData; a null value
                            // counts as no feeds.
                            if (hasFeeds) {
                                // 有订阅源但缓存为空，状态停留在 Loading 时保持不变，
                                // 避免一闪而过变成 Empty 再变回 Loading
                                if (_loadingState.value !is LoadingState.Loading) {
                                    _loadingState.value = LoadingState.Empty
                                }
                            } else {
                                // 无任何 RSS源：直接标记 Empty
                                _loadingState.value = LoadingState.Empty
                            }
                        }
                    }
                    is ArticleBufferManager.BufferState.Empty -> {
                        // Here an Empty buffer with feeds is an Error, while no feeds at all, or a
                        // null feeds value, is the normal Empty state.
                        val hasFeeds = feeds.value?.isNotEmpty() == true
                        if (hasFeeds) {
                            // 有源但抓取不到，标记 Error
                            _loadingState.value = LoadingState.Error("暂无文章，请检查网络后重试")
                        } else {
                            // 无 RSS源 → 正常空态
                            _loadingState.value = LoadingState.Empty
                        }
                    }
                    is ArticleBufferManager.BufferState.Error -> handleBufferState(state)
                }
            }
        }

        // 单独监听 feedsChanged 信号，订阅源变化时复位加载状态
        viewModelScope.launch {
            // collect, not collectLatest: each signal is handled in turn, and loadInitialArticles
            // returns as soon as it has launched.
            bufferManager.feedsChanged.collect {
                val hasFeeds = feeds.value?.isNotEmpty() == true
                if (hasFeeds) {
                    // 有源 → 从刷新后的缓冲重取第一页：缓冲的游标已回到开头，旧列表再翻页会重复
                    loadInitialArticles()
                } else {
                    // 无源 → 直接 Empty
                    _loadingState.value = LoadingState.Empty
                }
            }
        }

        // 监听文章内容更新，仅刷新受影响的文章，
        // 不触发 Loading/Success 状态切换，避免列表闪烁。
        viewModelScope.launch {
            // The whole cache copy is filtered to the one id; patchArticles ignores the result
            // when that article is not shown or is unchanged, so loadingState never moves here.
            bufferManager.contentUpdated.collect { articleId ->
                patchArticles(bufferManager.getCachedArticlesCopy().filter { it.id == articleId })
            }
        }
    }
    
    // 加载初始文章数据 - 直接从缓存取
    internal fun loadInitialArticles() {
        // Each call launches a separate coroutine on viewModelScope, and Loading is set before the
        // buffer is read.
        viewModelScope.launch {
            _loadingState.value = LoadingState.Loading

            try {
                // activateFeed reopens the bucket of the selected feed (null for all) with its
                // cursor at the start and returns the first page, so the next loadNextPage
                // continues after it.
                val initialArticles = bufferManager.activateFeed(_selectedFeedId.value)
                Log.d(TAG, "加载第一页：${initialArticles.size} 篇（游标已重置）")
                _articles.value = initialArticles
                preloadImagesForArticles(initialArticles)
                // Read only after activateFeed, since hasMoreArticles depends on the cursor that
                // call just reset.
                _bufferEnd.value = !bufferManager.hasMoreArticles()
                if (initialArticles.isNotEmpty()) {
                    _loadingState.value = LoadingState.Success(initialArticles.size)
                    // 进入页面第一页后立即批量懒加载，提升阅读流畅度
                    batchLoadArticleContent(initialArticles)
                } else {
                    // 无数据：缓存已就绪时标记 Empty
                    val bufferState = bufferManager.bufferState.value
                    // Empty is set only when the buffer is Ready; while it is still loading, the
                    // state observer decides later, so Empty does not flash before the articles
                    // arrive.
                    if (bufferState is ArticleBufferManager.BufferState.Ready) {
                        _loadingState.value = LoadingState.Empty
                    }
                    // 其他状态下不覆盖，由 bufferState 监听处理
                }
                // Runs after an empty page too; if it throws, the catch below replaces an already
                // set Success with Error.
                bufferManager.warmUp(_selectedFeedId.value)
            } catch (e: Exception) {
                Log.e(TAG, "加载文章失败", e)
                _loadingState.value = LoadingState.Error(e.message ?: "加载文章失败")
            }
        }
    }

    // 加载更多文章 - 从缓存加载下一页
    fun loadMoreArticles() {
        // viewModelScope dispatches on Main.immediate, so from the main thread the Loading
        // assignment below runs before this call returns, and a second call is turned away.
        if (_bufferEnd.value || _loadMoreState.value is LoadMoreState.Loading) return

        viewModelScope.launch {
            _loadMoreState.value = LoadMoreState.Loading

            try {
                val page = bufferManager.loadNextPage()

                if (page.articles.isNotEmpty()) {
                    val currentArticles = _articles.value ?: emptyList()
                    // Appends and does not replace: 20 shown plus a page of 20 gives 40, with no
                    // filtering of duplicates.
                    _articles.value = currentArticles + page.articles
                    preloadImagesForArticles(page.articles)
                    batchLoadArticleContent(page.articles)
                    _bufferEnd.value = !page.hasMore
                    _loadMoreState.value = LoadMoreState.Success
                } else {
                    // An empty page ends paging even if an earlier page claimed hasMore.
                    _bufferEnd.value = true
                    _loadMoreState.value = LoadMoreState.NoMoreData
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载更多文章失败", e)
                _loadMoreState.value = LoadMoreState.Error(e.message ?: "加载更多失败")
            }
        }
    }
    
    // 刷新内容 - 从缓存加载文章，然后后台同步
    fun refreshContent() {
        // Refreshing is set before the launch so the Ready observer leaves the list alone for the
        // whole refresh; the selection returns to all articles and the list is asked to scroll to
        // the top.
        _loadingState.value = LoadingState.Refreshing
        _selectedFeedId.value = null
        _scrollToTop.value += 1
        
        viewModelScope.launch {
            try {
                // First pass: show at once what the all-articles bucket holds now, before waiting
                // on the buffer.
                val freshArticles = bufferManager.activateFeed(null)
                _articles.value = freshArticles
                _bufferEnd.value = !bufferManager.hasMoreArticles()
                if (freshArticles.isNotEmpty()) _loadingState.value = LoadingState.Success(freshArticles.size)
                
                val articleList = withContext(Dispatchers.IO) {
                    // Blocks an IO thread for up to 5000 in the buffer's own unit; afterwards the
                    // first 10 of the whole cache copy replace the first pass, e.g. a cache of 3
                    // gives Success(3).
                    bufferManager.tryWaitForInitialLoad(5000)
                    bufferManager.getCachedArticlesCopy().take(10)
                }
                _articles.value = articleList
                preloadImagesForArticles(articleList)
                // Still read from the cursor that activateFeed set, not from the 10 articles taken
                // above.
                _bufferEnd.value = !bufferManager.hasMoreArticles()
                if (articleList.isEmpty()) {
                    _loadingState.value = LoadingState.Empty
                } else {
                    _loadingState.value = LoadingState.Success(articleList.size)
                }

                // 仅在当前未同步且获得同步配额（节流）时，才启动后台RSS同步
                if (!_isSyncingFeeds.value && rssRepository.tryAcquireFullSyncSlot(SYNC_MIN_INTERVAL_MS)) {
                    _isSyncingFeeds.value = true
                    _syncStatus.value = Resource.Loading

                    // A child of the refresh coroutine on an IO thread; its own try/finally
                    // handles its errors and the flag, so the outer catch never sees a sync
                    // failure.
                    launch(Dispatchers.IO) {
                        try {
                            val syncResult = rssRepository.syncAllRssFeeds()
                            Log.d(TAG, "_syncStatus 异步RSS同步结果: $syncResult")
                            // postValue because this runs off the main thread, where setValue on
                            // LiveData throws.
                            _syncStatus.postValue(syncResult)

                            when (syncResult) {
                                is Resource.Success -> {
                                    // 同步成功后重新加载内容
                                    bufferManager.reloadContent()
                                    // Ready after Ready may never reach the state observer, so the
                                    // first page is taken from the reloaded bucket here.
                                    if (bufferManager.bufferState.value is ArticleBufferManager.BufferState.Ready) {
                                        // Called from the IO coroutine, but loadInitialArticles
                                        // launches on viewModelScope, so _articles is still set on
                                        // the main thread.
                                        loadInitialArticles()
                                    }
                                    _scrollToTop.value += 1
                                }

                                is Resource.Error -> {
                                    Log.e(TAG, "RSS同步异常: ${syncResult.message}")
                                }

                                else -> Unit
                            }
                        } catch (e: Exception) {
                            Log.e(TAG, "_syncStatus 异步RSS同步失败", e)
                            _syncStatus.postValue(Resource.Error("同步RSS源失败", e))
                        } finally {
                            // Runs after success, error, exception or cancellation, so a later
                            // refresh may sync again.
                            _isSyncingFeeds.value = false
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "刷新文章失败", e)
                _loadingState.value = LoadingState.Error(e.message ?: "刷新失败")
            }
        }
    }
    
    /**
     * Does nothing while a refresh is running; otherwise this is a full refreshContent, including
     * the throttled sync check.
     */
    fun reloadBufferContent() {
        // 只在非刷新状态下才重新加载内容
        if (_loadingState.value !is LoadingState.Refreshing) {
            refreshContent()
        }
    }
    
    fun markArticleAsRead(articleId: String) {
        // The buffer is updated on an IO thread first; the shown list changes only after that call
        // returns.
        viewModelScope.launch(Dispatchers.IO) {
            bufferManager.markArticleAsRead(articleId)
            // 回到主线程更新 UI
            withContext(Dispatchers.Main) {
                markArticleAsReadInList(articleId)
            }
        }
    }
    
    fun getFeedTitle(feedId: String): String {
        // A feed with no known title gives an empty string instead of null.
        return bufferManager.getFeedTitle(feedId).orEmpty()
    }
    
    // 加载文章完整内容 - 受影响的文章独立更新，不触发全局状态切换
    fun loadArticleFullContent(articleId: String, feedId: String) {
        // Empty ids return at once, without launching.
        if (articleId.isEmpty() || feedId.isEmpty()) return
        
        viewModelScope.launch {
            try {
                val updatedArticle: Article? = bufferManager.updateArticleContent(articleId, feedId)
                // Only a fully loaded result replaces the entry; a null or partial result leaves
                // the list as it is, and an article no longer shown (index -1) is not added.
                if (updatedArticle != null && updatedArticle.isFullyLoaded) {
                    // 独立更新当前展示列表中的这一篇，不重置 _loadingState
                    val current: MutableList<Article> = _articles.value?.toMutableList() ?: mutableListOf()
                    val index: Int = current.indexOfFirst { it.id == articleId }
                    if (index != -1) {
                        current[index] = updatedArticle
                        _articles.value = current
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "加载文章完整内容失败", e)
                // Any exception from the buffer marks just this article as failed.
                markArticleLoadingFailed(articleId)
            }
        }
    }
    
    // 内部：独立标记单篇文章加载失败
    private fun markArticleLoadingFailed(articleId: String) {
        // The shown list is changed first on the main thread, then the failure is stored on an IO
        // thread with the entry's old content and image URL; an article that is not shown is not
        // stored either.
        val currentArticles = _articles.value?.toMutableList() ?: mutableListOf()
        val articleIndex = currentArticles.indexOfFirst { it.id == articleId }
        if (articleIndex != -1) {
            val originalArticle = currentArticles[articleIndex]
            val errorArticle = originalArticle.copy(loadingFailed = true)
            currentArticles[articleIndex] = errorArticle
            _articles.value = currentArticles
            
            viewModelScope.launch(Dispatchers.IO) {
                try {
                    bufferManager.updateArticleLoadingStatus(
                        articleId = articleId,
                        isFullyLoaded = false,
                        content = originalArticle.content,
                        imageUrl = originalArticle.imageUrl,
                        loadingFailed = true
                    )
                } catch (e: Exception) {
                    Log.e(TAG, "更新文章加载失败状态到数据库失败", e)
                }
            }
        }
    }
    
    // 重试加载文章内容 - 只更新当前文章状态，不干扰全局列表
    fun retryLoadArticleContent(articleId: String, feedId: String) {
        if (articleId.isEmpty() || feedId.isEmpty()) return
        
        // Steps 1 and 2 finish before step 3 because withContext suspends this coroutine; if the
        // article is not shown, both are skipped but the load below still runs.
        viewModelScope.launch {
            // 1. 更新该文章状态为“重试中”
            val currentArticles = _articles.value?.toMutableList() ?: mutableListOf()
            val articleIndex = currentArticles.indexOfFirst { it.id == articleId }
            if (articleIndex != -1) {
                val originalArticle = currentArticles[articleIndex]
                // 构造“重试中”对象：重置加载失败标记
                val loadingArticle = originalArticle.copy(
                    loadingFailed = false
                )
                currentArticles[articleIndex] = loadingArticle
                _articles.value = currentArticles
                
                // 2. 同步更新数据库和缓存管理器（重置文章状态）
                withContext(Dispatchers.IO) {
                    try {
                        // The flags are reset to not loaded and not failed while the old content
                        // and image URL are kept.
                        bufferManager.updateArticleLoadingStatus(
                            articleId = articleId,
                            isFullyLoaded = false,
                            content = originalArticle.content,
                            imageUrl = originalArticle.imageUrl,
                            loadingFailed = false
                        )
                    } catch (e: Exception) {
                        Log.e(TAG, "重试加载文章时更新状态失败", e)
                    }
                }
            }
            
            // 3. 调用 loadArticleFullContent 加载完整内容
            // 这里同样只会更新当前文章，不会全局刷新
            loadArticleFullContent(articleId, feedId)
        }
    }
    
    /**
     * 标记文章已加载完成，更新内存缓存避免重复访问数据库
     */
    fun markArticleFullyLoaded(articleId: String) {
        if (articleId.isEmpty()) return
        
        viewModelScope.launch {
            try {
                // 1. 更新当前列表中的文章状态
                val currentList = _articles.value?.toMutableList() ?: return@launch
                // Returns when the article is not shown; a fully loaded one also returns early
                // below, so nothing is written twice.
                val article = currentList.indexOfFirst { it.id == articleId }.let {
                    if (it == -1) return@launch
                    currentList[it]
                }
                
                // 如果已经加载完成，避免重复操作
                if (article.isFullyLoaded) return@launch
                
                // 2. 创建修改后的文章对象
                val updatedArticle = article.copy(
                    isFullyLoaded = true
                )
                
                // 3. 更新内存中的列表
                val index = currentList.indexOfFirst { it.id == articleId }
                // The second lookup runs before any suspension, in the same main-thread coroutine,
                // so it finds the same index as the first.
                if (index != -1) {
                    currentList[index] = updatedArticle
                    _articles.value = currentList
                    
                    // 4. 将更新后的文章持久化到数据库（避免下次从数据库读取时丢失状态）
                    withContext(Dispatchers.IO) {
                        try {
                            // The stored status is written after the list has changed; if it
                            // fails, the list keeps isFullyLoaded true and the error is only
                            // logged.
                            bufferManager.updateArticleLoadingStatus(
                                articleId = articleId,
                                isFullyLoaded = true,
                                content = article.content,
                                imageUrl = article.imageUrl,
                                loadingFailed = false
                            )
                        } catch (e: Exception) {
                            Log.e(TAG, "认为文章加载完成时更新数据库失败", e)
                        }
                    }
                    
                    Log.d(TAG, "文章(ID:$articleId)已标记为已加载状态")
                }
            } catch (e: Exception) {
                Log.e(TAG, "标记文章已加载状态失败：${e.message}", e)
            }
        }
    }
    
    // 切换抽屉状态
    fun toggleDrawer() {
        _drawerOpen.value = !_drawerOpen.value
    }
    
    // 设置抽屉状态
    fun setDrawerOpen(isOpen: Boolean) {
        _drawerOpen.value = isOpen
    }
    
    // 选择RSS源并加载该源的文章
    fun selectFeed(feedId: String?) {
        // Choosing the selected feed again, null included, does nothing; unlike the other loaders,
        // activateFeed below runs right away on the caller's thread.
        if (_selectedFeedId.value == feedId) return
        
        _selectedFeedId.value = feedId
        
        // 尝试从缓存加载
        val feedArticles = bufferManager.activateFeed(feedId)
        
        // A cache hit fills the list and Success at once; a miss empties the list and refreshes
        // the cache first.
        if (feedArticles.isNotEmpty()) {
            _articles.value = feedArticles
            _bufferEnd.value = !bufferManager.hasMoreArticles()
            _loadingState.value = LoadingState.Success(feedArticles.size)
            preloadImagesForArticles(feedArticles)
            
            // 切换RSS源后立即批量拉取首屏 <content>，保证阅读流畅
            batchLoadArticleContent(feedArticles)
        } else {
            // 无缓存：清空列表后刷新缓存再加载
            _articles.value = emptyList()
            // Left false so paging is not blocked while the cache refills; loadInitialArticles
            // computes it again.
            _bufferEnd.value = false
            
            viewModelScope.launch {
                _loadingState.value = LoadingState.Loading
                try {
                    // 按 feedId 刷新缓存（null 表示全部文章）
                    if (feedId == null) {
                        // null refreshes the whole cache, any other id only that feed's articles.
                        bufferManager.refreshArticleCache()
                    } else {
                        bufferManager.refreshArticleCacheByFeedId(feedId)
                    }
                    
                    // 从新的缓存中加载第一页
                    loadInitialArticles()
                } catch (e: Exception) {
                    Log.e(TAG, "加载RSS源文章失败", e)
                    _loadingState.value = LoadingState.Error(e.message ?: "加载RSS源文章失败")
                }
            }
        }
    }

    // 批量加载未完整加载且未失败的文章内容，一次性更新 _articles 列表
    fun batchLoadArticleContent(articlesToLoad: List<Article>) {
        // Example: [a fully loaded, b failed, c, c again] gives the targets [c].
        val targets = articlesToLoad
            .filter { !it.isFullyLoaded && !it.loadingFailed }
            .distinctBy { it.id }
            
        if (targets.isEmpty()) return
        
        // A hash set makes each id test in the filter below constant time.
        val targetIds = targets.map { it.id }.toHashSet()
        
        viewModelScope.launch {
            try {
                Log.d(TAG, "开始批量加载${targets.size}篇文章内容")
                val updatedCount = withContext(Dispatchers.IO) {
                    bufferManager.batchEnsureArticleContent(targets)
                }
                
                // Only a positive count from batchEnsureArticleContent makes the targets be read
                // again from the cache copy, and only the fully loaded ones are patched.
                if (updatedCount > 0) {
                    // 仅对本次要求加载的目标文章进行重新提取状态
                    val finalUpdatedArticles = bufferManager.getCachedArticlesCopy()
                        .filter { it.id in targetIds && it.isFullyLoaded }
                        
                    patchArticles(finalUpdatedArticles)
                    Log.d(TAG, "成功更新${finalUpdatedArticles.size}篇文章的内容")
                }
            } catch (e: Exception) {
                Log.e(TAG, "批量加载文章内容失败: ${e.message}")
            }
        }
    }
    
    /**
     * Skipped when NetworkUtil disallows background data; at most MAX_PRELOAD_IMAGES (12) distinct
     * non-blank URLs, so 30 articles with 20 distinct URLs preheat the first 12.
     */
    private fun preloadImagesForArticles(articles: List<Article>) {
        if (articles.isEmpty()) return
        if (!NetworkUtil.allowBackgroundData(appContext)) return

        val urls = articles
            .mapNotNull { it.imageUrl?.takeIf { url -> url.isNotBlank() } }
            .distinct()
            .take(MAX_PRELOAD_IMAGES)

        if (urls.isEmpty()) return

        viewModelScope.launch(Dispatchers.IO) {
            SmartImageLoader.preheatUrls(
                context = appContext,
                urls = urls,
                lightweightOnly = true
            )
        }
    }

    // 内部辅助：仅对发生实质变化的文章更新列表，避免无谓的 UI 重绘
    internal fun patchArticles(updated: List<Article>) {
        // Matches by id and compares with equals; example: 3 updates, one not shown and one
        // unchanged, give changed = 1, one list update, and image preloading for all 3 articles
        // passed in.
        if (updated.isEmpty()) return
        val currentList = _articles.value?.toMutableList() ?: return
        var changed = 0
        updated.forEach { newArticle ->
            val index = currentList.indexOfFirst { it.id == newArticle.id }
            if (index != -1 && currentList[index] != newArticle) {
                currentList[index] = newArticle
                changed++
            }
        }
        if (changed > 0) {
            _articles.value = currentList
            preloadImagesForArticles(updated)
        }
    }
}
