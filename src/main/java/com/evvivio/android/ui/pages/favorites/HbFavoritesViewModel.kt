/*
 * Backs the favorites page: a query LiveData selects which favorite articles are shown, switching
 * between a repository search and the full favorites list, while a separate count tracks the
 * unfiltered list. Feeds load once at construction into a StateFlow, with an empty list if loading
 * fails. Removal works through ids in one coroutine.
 */
package com.evvivio.android.ui.pages.favorites

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.map
import androidx.lifecycle.switchMap
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.repository.RssRepository
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import dagger.hilt.android.lifecycle.HiltViewModel

@HiltViewModel
public class HbFavoritesViewModel @Inject constructor(
    private val rssRepository: RssRepository,
) : ViewModel() {
    private val _query: MutableLiveData<String> = MutableLiveData<String>("")

    public val query: LiveData<String> = _query

    /**
     * A null or blank query, including the initial "", selects the full favorites list; switchMap
     * drops the previous source whenever the query changes.
     */
    public val articles: LiveData<List<Article>> = `query`.switchMap({ q: String? ->
            if (!q.isNullOrBlank()) {
                rssRepository.searchFavoriteArticles(q)
            } else {
                rssRepository.getFavoriteArticles()
            }
        })

    /**
     * Counts all favorites whatever the query, so it stays unchanged while a search narrows
     * articles.
     */
    public val totalCount: LiveData<Int> = rssRepository.getFavoriteArticles().map({
            it.size
        })

    private val _feeds: MutableStateFlow<List<RssFeed>> = MutableStateFlow<List<RssFeed>>(value =
            emptyList<RssFeed>())

    public val feeds: StateFlow<List<RssFeed>> = _feeds.asStateFlow()

    init {
        this@HbFavoritesViewModel.viewModelScope.launch {
          _feeds.value = runCatching { rssRepository.getAllFeedsSync() }.getOrElse { emptyList<RssFeed>() }
        }
    }

    public fun onQueryChange(value: String) {
        // Skipping an equal value keeps switchMap from building a new source for the same query.
        if (`query`.value == value) return
        _query.value = value
    }

    public fun clearQuery() {
        onQueryChange(value = "")
    }

    /**
     * Batch-delete favorites by id; a failure for one id does not stop the others.
     */
    public fun removeFavorites(ids: List<String>) {
        if (ids.isEmpty()) return
        this@HbFavoritesViewModel.viewModelScope.launch {
          // Ids are processed one after another, in list order, inside a single coroutine.
          ids.forEach { id -> runCatching { rssRepository.toggleArticleFavorite(id, false) } }
        }
    }
}
