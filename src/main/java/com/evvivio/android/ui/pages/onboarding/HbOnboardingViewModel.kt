/*
 * Loads the built-in feed pack once when created, exposes the interests that have at least one
 * counted pack feed, recommends pack feeds for each selected interest, and subscribes chosen feeds
 * one at a time. State reaches the UI through read-only StateFlows: loading turns false after the
 * pack is read, and importState tracks import progress. recommend reads the loaded pack, so before
 * loading finishes it returns an empty list.
 */
package com.evvivio.android.ui.pages.onboarding

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.util.Resource
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class HbOnboardingViewModel @Inject constructor(
    private val rssRepository: RssRepository,
) : ViewModel() {

    private val _loading = MutableStateFlow(true)
    val loading: StateFlow<Boolean> = _loading.asStateFlow()

    data class InterestUi(val no: String, val name: String, val count: Int)

    private val _interests = MutableStateFlow<List<InterestUi>>(emptyList())
    val interests: StateFlow<List<InterestUi>> = _interests.asStateFlow()

    /** The built-in default feed pack; recommendations are drawn from it. */
    private var pack: List<RssRepository.FeedInfo> = emptyList()

    init {
        viewModelScope.launch {
            pack = rssRepository.getDefaultFeedInfos()
            val counts = countsOf(pack)
            // Interests with a zero or missing count are dropped, and order follows HB_INTERESTS;
            // for example, counts of 3 and 0 keep only the first.
            _interests.value = HB_INTERESTS.mapNotNull { i ->
                val n = counts[i.name] ?: 0
                if (n > 0) InterestUi(i.no, i.name, n) else null
            }
            _loading.value = false
        }
    }

    /** Pack feeds matched against the selected interests, grouped by interest. */
    fun recommend(selected: Set<String>): List<Pair<HbInterest, List<RssRepository.FeedInfo>>> {
        val chosen = HB_INTERESTS.filter { it.name in selected }
        // Result order follows HB_INTERESTS, not the selected set, and interests whose filter
        // finds no pack feed are left out.
        return chosen.mapNotNull { interest ->
            val matched = pack.filter { matchesAny(it.title, setOf(interest.name)) }
            if (matched.isEmpty()) null else interest to matched
        }
    }

    data class ImportUi(
        val running: Boolean = false,
        val done: Int = 0,
        val total: Int = 0,
        val finished: Boolean = false,
        val imported: Int = 0,
    )

    private val _importState = MutableStateFlow(ImportUi())
    val importState: StateFlow<ImportUi> = _importState.asStateFlow()

    /** Subscribe the selected feeds sequentially, reporting progress. */
    fun importFeeds(feeds: List<RssRepository.FeedInfo>) {
        /**
         * Empty input finishes at once with zero totals, without launching a coroutine.
         */
        if (feeds.isEmpty()) {
            _importState.value = ImportUi(finished = true)
            return
        }
        viewModelScope.launch {
            _importState.value = ImportUi(running = true, total = feeds.size)
            var done = 0
            var imported = 0
            feeds.forEach { f ->
                val ok = runCatching { rssRepository.addFeed(f.title.trim(), f.feedUrl) }.getOrNull()
                if (ok is Resource.Success) imported++
                done++
                _importState.value = ImportUi(running = true, done = done, total = feeds.size)
            }
            _importState.value = ImportUi(running = false, done = feeds.size, total = feeds.size, finished = true, imported = imported)
        }
    }
}
