/*
 * Holds the discover screen's category list and the paged article list of the selected category as
 * two StateFlows. loadCats runs on creation and selects the first category when no listed one is
 * selected. selectCategory, refresh, loadMoreCategory and retryCategory each write loading flags
 * into cat first and then launch loadCategoryPage, which fetches through the fetching retry loop
 * and merges the page into cat. Responses that arrive after the selected typeId changed are
 * dropped. Read marks live in cat.readUrls and are also written to readStatusCache.
 */
package com.evvivio.android.ui.pages.discover

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.ArticleType
import com.evvivio.android.data.model.DailySelectionArticle
import com.evvivio.android.data.repository.DailySelectionRepository
import com.evvivio.android.data.repository.ReadStatusCacheRepository
import com.evvivio.android.util.Resource
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import dagger.hilt.android.lifecycle.HiltViewModel

/**
 * 文章去重 key：URL 为空白时退回标题。
 */
fun DailySelectionArticle.dedupeKey(): String =
    url.ifBlank { title }

@HiltViewModel
class HbDiscoverViewModel @Inject constructor(
    private val dailySelectionRepository: DailySelectionRepository,
    private val readStatusCache: ReadStatusCacheRepository
) : ViewModel() {
    /**
     * Starts as Loading; each loadCats call sets Loading again before replacing it with the
     * fetched result.
     */
    private val _cats = MutableStateFlow<Resource<List<ArticleType>>>(Resource.Loading)
    val cats: StateFlow<Resource<List<ArticleType>>> = _cats.asStateFlow()

    /**
     * Every update replaces the whole snapshot, either via copy or a new HbCategoryList, so
     * collectors always see one consistent state.
     */
    private val _cat = MutableStateFlow(HbCategoryList())
    val cat: StateFlow<HbCategoryList> = _cat.asStateFlow()

    init {
        loadCats()
    }

    /**
     * On failure the selection and article list stay as they were; on success an empty category
     * list selects nothing.
     */
    fun loadCats(forceRefresh: Boolean = false) {
        viewModelScope.launch {
            _cats.value = Resource.Loading
            _cats.value = loadCategoryTypes(forceRefresh)
            val categories = _cats.value
            if (categories !is Resource.Success) return@launch
            val types = categories.data ?: return@launch
            val selectedId = _cat.value.typeId
            // Keep the current category if it is still listed, otherwise fall back to the first one.
            if (selectedId == null || types.none { it.typeId == selectedId }) {
                // Reached only when no listed type has the current id, so selectCategory's same-id
                // early return never blocks this call.
                types.firstOrNull()?.let(::selectCategory)
            }
        }
    }

    /**
     * Without a selected category or loaded categories this reloads the categories instead;
     * otherwise it reloads page 1, which replaces the items once it arrives.
     */
    fun refresh() {
        val snapshot = _cat.value
        val selectedId = snapshot.typeId
        if (selectedId == null || _cats.value !is Resource.Success) {
            loadCats(forceRefresh = true)
            return
        }
        // The current items stay visible while loading is true, and the old error is cleared.
        _cat.value = snapshot.copy(loading = true, error = null)
        loadCategoryPage(page = 1, typeId = selectedId, forceRefresh = true)
    }

    /**
     * A different category starts from a fresh HbCategoryList, so previous items, page and read
     * urls are not carried over; total starts at the type's count.
     */
    fun selectCategory(type: ArticleType) {
        if (_cat.value.typeId == type.typeId) return
        _cat.value = HbCategoryList(typeId = type.typeId, total = type.count, loading = true)
        loadCategoryPage(page = 1, typeId = type.typeId, forceRefresh = false)
    }

    fun loadMoreCategory() {
        val snapshot = _cat.value
        val selectedId = snapshot.typeId ?: return
        if (
            snapshot.loading ||
            snapshot.loadingMore ||
            snapshot.exhausted
        ) return
        // Setting loadingMore before launching makes further calls return at the guard above until
        // the page finishes or fails.
        _cat.value = snapshot.copy(loadingMore = true, error = null)
        // With page 2 loaded this requests page 3.
        loadCategoryPage(page = snapshot.page + 1, typeId = selectedId, forceRefresh = false)
    }

    fun retryCategory() {
        val snapshot = _cat.value
        val selectedId = snapshot.typeId ?: return
        if (snapshot.loading || snapshot.loadingMore) return
        // Empty items means page 1 failed, so it is retried with the full-area loading flag;
        // otherwise the next page is retried as a load-more, e.g. page 3 after page 2.
        val isInitialRetry = snapshot.items.isEmpty()
        _cat.value = snapshot.copy(
            loading = isInitialRetry,
            loadingMore = !isInitialRetry,
            error = null
        )
        loadCategoryPage(
            page = if (isInitialRetry) 1 else snapshot.page + 1,
            typeId = selectedId,
            forceRefresh = false
        )
    }

    /**
     * The url is added to readUrls at once so the UI updates, then written to the cache in the
     * background; a failed write is swallowed and the in-memory mark stays.
     */
    fun markArticleRead(url: String) {
        if (url.isBlank()) return
        val snapshot = _cat.value
        if (url !in snapshot.readUrls) {
            _cat.value = snapshot.copy(readUrls = snapshot.readUrls + url)
        }
        viewModelScope.launch {
            runCatching { readStatusCache.markArticleAsRead(url) }
        }
    }

    /**
     * Drops types with a blank typeId and sorts by count descending, e.g. counts 3, 12, 7 become
     * 12, 7, 3.
     */
    private suspend fun loadCategoryTypes(forceRefresh: Boolean): Resource<List<ArticleType>> =
        when (val result = fetching {
            dailySelectionRepository.getArticleTypeCountList(forceRefresh)
        }) {
            is Resource.Success -> Resource.Success(
                result.data
                    .filter { it.typeId.isNotBlank() }
                    .sortedByDescending { category -> category.count }
            )
            is Resource.Error -> Resource.Error(result.message)
            // fetching returns only Success or Error, so this branch just completes the when.
            Resource.Loading -> Resource.Loading
        }

    // Retries the request a few times, each attempt bounded by a timeout; the last error message wins.
    private suspend fun <T> fetching(block: suspend () -> Resource<T>): Resource<T> {
        // Holds the message of the latest Error; timeouts and Loading results leave it unchanged.
        var lastError: String? = null
        repeat(REQUEST_ATTEMPTS) {
            // Each attempt gets 2.5 s, so three attempts that all time out take about 7.5 s before
            // the fallback message; an exception thrown by block escapes this loop.
            val attempt = withTimeoutOrNull(REQUEST_TIMEOUT_MS) { block() }
            when (attempt) {
                is Resource.Success -> return attempt
                is Resource.Error -> lastError = attempt.message
                null, Resource.Loading -> Unit
            }
        }
        // The fallback message is used only when no attempt returned an Error.
        return Resource.Error(lastError ?: "内容服务暂时没有响应，请稍后再试。")
    }

    /**
     * Success and error are only applied while typeId is still the selected category; the whole
     * page is fetched through fetching's retries.
     */
    private fun loadCategoryPage(
        page: Int,
        typeId: String,
        forceRefresh: Boolean
    ) {
        viewModelScope.launch {
            val result = fetching {
                dailySelectionRepository.getPageTypeArticle(page, CAT_PAGE_SIZE, typeId, forceRefresh)
            }
            if (result !is Resource.Success) {
                if (result is Resource.Error) {
                    val current = _cat.value
                    // The user switched category while this request ran, so its error must not
                    // touch the new list.
                    if (current.typeId != typeId) return@launch
                    _cat.value = current.copy(loading = false, loadingMore = false, error = result.message)
                }
                return@launch
            }
            val current = _cat.value
            if (current.typeId != typeId) return@launch
            val (articles, total) = result.data
            // Read statuses come from the cache for this page's urls; only entries marked true are
            // kept.
            val readStatuses = readStatusCache.getReadStatusBatch(articles.map { it.url })
                .filterValues { it }
            // Page 1 replaces the list, as after select, refresh or an initial retry; later pages
            // append.
            val base = if (page <= 1) emptyList() else current.items
            val seen = base.mapTo(hashSetOf()) { it.dedupeKey() }
            // seen.add returns false for keys already present, so duplicates of earlier items and
            // within the page are dropped, e.g. base keys a,b and page b,c,c append only c.
            val appended = articles.filter { seen.add(it.dedupeKey()) }
            val mergedItems = base + appended
            val mergedReadUrls = current.readUrls + readStatuses.keys
            // A total of 0 or less keeps the previous total, such as the count set by
            // selectCategory.
            val nextTotal = if (total > 0) total else current.total
            // A short page, or reaching the reported total, means there is nothing more to load.
            val exhausted = articles.size < CAT_PAGE_SIZE ||
                (total > 0 && mergedItems.size >= total)
            // With 10 per page, a 7-article page ends the list; with total 25, reaching 25 merged
            // items after page 3 also ends it. The recorded page is what loadMoreCategory
            // increments next.
            _cat.value = current.copy(
                total = nextTotal,
                items = mergedItems,
                readUrls = mergedReadUrls,
                page = page,
                loading = false,
                loadingMore = false,
                error = null,
                exhausted = exhausted
            )
        }
    }

    /**
     * Ten articles per page request, three attempts per request, 2.5 s timeout per attempt.
     */
    private companion object {
        const val CAT_PAGE_SIZE = 10
        const val REQUEST_ATTEMPTS = 3
        const val REQUEST_TIMEOUT_MS = 2_500L
    }
}
