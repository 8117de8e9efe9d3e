/*
 * Draws the summary block for the feeds list: a full-width paper-coloured column with a padded
 * title, a one-line stats text and a closing horizontal rule. The feed count is read from the
 * State during composition, so the text recomposes when that list changes. The unread and
 * attention totals are fixed constructor values.
 */
package com.evvivio.android.ui.pages.feeds

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbRule

/**
 * Lazy item: 简介行
 */
internal class FeedsSummaryItem(
    private val unreadTotal: Int,
    private val needAttention: Int,
    private val feeds: androidx.compose.runtime.State<List<RssFeed>>,
) {
    @androidx.compose.runtime.Composable
    fun LazyItemScope.Content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(Hb.colors.paper)
        ) {
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(top = 22.dp, bottom = 18.dp)
            ) {
                Text(
                    "订阅源",
                    style = Hb.type.datelineDate,
                    color = Hb.colors.ink,
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = buildString {
                        // For example, 12 feeds, 40 unread and 0 needing attention produce "12 个源
                        // · 今日 40 条未读".
                        append("${feeds.value.size} 个源")
                        append(" · 今日 ${unreadTotal} 条未读")
                        // Only a positive count adds the third segment; zero or a negative count
                        // leaves it out.
                        if (needAttention > 0) {
                            append(" · $needAttention 个需要关注")
                        }
                    },
                    style = Hb.type.datelineQuote,
                    color = Hb.colors.ink2,
                )
            }
            // The rule is outside the padded column, so it spans the full width.
            HbRule()
        }
    }
}
