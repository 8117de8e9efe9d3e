/*
 * Draws a day header labelled from a day group's first article date, compared against todayKey.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.Composable
import com.evvivio.android.data.model.Article
import com.evvivio.android.ui.design.HbDayHead

@Composable
internal fun DayHeadItem(
    entry: Map.Entry<Int, List<Article>>,
    todayKey: Int,
) {
    // first() throws if the group's list is empty.
    HbDayHead(dayLabel = dayLabel(entry.value.first().publishDate, todayKey))
}
