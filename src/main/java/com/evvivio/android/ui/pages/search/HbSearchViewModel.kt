/*
 * Holds the state for a search screen: the feed list loaded once at creation, the articles
 * matching the latest query, and whether a search has finished. Each search call cancels the
 * previous job, so an older, slower query cannot overwrite newer results. markRead updates the
 * shown list right away and then saves the change through the repository.
 */
package com.evvivio.android.ui.pages.search

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.repository.RssRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HbSearchViewModel @Inject constructor(private val rssRepository: RssRepository) : ViewModel() {
    private val _results = MutableStateFlow<List<Article>>(emptyList())
    val results: StateFlow<List<Article>> = _results.asStateFlow()
    private val _feeds = MutableStateFlow<List<RssFeed>>(emptyList())
    val feeds: StateFlow<List<RssFeed>> = _feeds.asStateFlow()
    /**
     * Set true only after a query's results arrive, so the UI can tell "not searched yet" apart
     * from "no matches".
     */
    private val _searched = MutableStateFlow(false)
    val searched: StateFlow<Boolean> = _searched.asStateFlow()
    private var searchJob: Job? = null

    init {
        viewModelScope.launch {
            _feeds.value = rssRepository.getAllFeedsSync()
        }
    }

    fun search(query: String) {
        searchJob?.cancel()
        val trimmed = query.trim()
        // A blank query such as "   " clears the results and resets searched instead of querying.
        if (trimmed.isEmpty()) {
            _results.value = emptyList()
            _searched.value = false
            return
        }
        searchJob = viewModelScope.launch {
            _results.value = rssRepository.searchArticlesOnce(trimmed)
            _searched.value = true
        }
    }

    fun markRead(articleId: String) {
        // Replaces the matching article with a copy marked read, so the list changes before the
        // repository write finishes.
        _results.value = _results.value.map { if (it.id == articleId) it.copy(isRead = true) else it }
        viewModelScope.launch { rssRepository.markArticleAsRead(articleId) }
    }

    companion object {
        val SEARCH_LIMIT = 100
    }
}
