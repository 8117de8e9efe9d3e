/*
 * Builds the reading page's lazy list from the already-visible articles. It emits a dateline
 * header, then the first article as lead and the next two as briefs. The remaining articles
 * follow, grouped by day with a header for each group. A footer at the end shows either an
 * end-of-list marker or a loading row, depending on the buffer-end state.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.HbArticleRow
import com.evvivio.android.ui.screens.home.HomeViewModel
import java.util.Date

internal class HbReadingPageListContent(
  private val visible: List<Article>,
  private val today: Date,
  private val quote: String,
  private val feedsState: State<List<RssFeed>>,
  private val viewModel: HomeViewModel,
  private val navController: NavController,
  private val showImages: Boolean,
  private val todayKey: Int,
  private val bufferEndState: State<Boolean>,
) : (LazyListScope) -> Unit {
  override fun invoke(lazyColumn: LazyListScope): Unit = with(lazyColumn) {
    item(key = "dateline") { DatelineHeader(today = today, quote = quote) }

    // For example, visible = [a, b, c, d, e] gives lead = a, briefs = [b, c] and rest = [d, e].
    // With a single article, briefs and rest are both empty and only the lead item is added.
    val lead = visible.firstOrNull()
    val briefs = visible.drop(1).take(2)
    val rest = visible.drop(3)

    if (lead != null) {
      item(key = "lead") {
        HbReadingPageLead(
          article = lead,
          feedsState = feedsState,
          viewModel = viewModel,
          navController = navController,
        )
      }
    }
    if (briefs.isNotEmpty()) {
      item(key = "briefs") {
        HbReadingPageBriefs(
          briefs = briefs,
          showImages = showImages,
          feedsState = feedsState,
          viewModel = viewModel,
          navController = navController,
        )
      }
    }

    // groupBy keeps day keys in the order they first appear, so the day groups follow the order of
    // visible rather than being re-sorted.
    rest
      .groupBy { dayKey(it.publishDate) }
      .entries
      .forEachIndexed { idx, entry ->
        if (idx > 0) {
          item(key = "day-${entry.key}") {
            HbReadingPageDayHeader(
              entry = entry,
              todayKey = todayKey,
            )
          }
        }
        items(
          entry.value,
          key = { it.id },
        ) { article ->
          val feed = feedsState.value.firstOrNull { it.id == article.feedId }
          HbArticleRow(
            article = article,
            feed = feed,
            timeText = HB_TIME_FMT.format(article.publishDate),
            onClick = HbReadingPageArticleClick(
              viewModel = viewModel,
              article = article,
              navController = navController,
            ),
            showImage = showImages,
          )
        }
      }

    // The end marker appears only when buffering has finished and something was shown. While
    // buffering is unfinished, a loading row appears instead. When buffering has finished and
    // nothing is visible, neither footer is added.
    if (bufferEndState.value && visible.isNotEmpty()) {
      item(key = "listend") { HbReadingPageListEnd() }
    } else if (!bufferEndState.value) {
      item(key = "loading-more") { HbReadingPageLoadingMore() }
    }
  }
}
