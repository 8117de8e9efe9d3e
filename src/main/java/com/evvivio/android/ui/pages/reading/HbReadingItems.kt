package com.evvivio.android.ui.pages.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbMetaLine
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbThumb
import com.evvivio.android.utils.HtmlText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Items of the reading list above the day groups: the dateline, the lead and the briefs.

/** The weekday comes out in Chinese whatever the device locale, e.g. "12 月 16 日 星期三". */
private val DATELINE_FMT = SimpleDateFormat("M 月 d 日 EEEE", Locale.CHINA)

/** Lead and briefs are the newest articles, so their meta line shows the time of day only. */
private val TOP_TIME_FMT = SimpleDateFormat("HH:mm", Locale.getDefault())

/** Masthead of the reading list: today's date over [quote], with a rule below. */
@Composable
fun HbDateline(today: Date, quote: String) {
    Column(Modifier.fillMaxWidth().background(Hb.colors.paper)) {
        Column(Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
            Text(DATELINE_FMT.format(today), color = Hb.colors.ink, style = Hb.type.datelineDate)
            Spacer(Modifier.height(10.dp))
            Text(quote, color = Hb.colors.ink2, style = Hb.type.datelineQuote)
        }
        HbRule()
    }
}

/**
 * The newest article, large: a 16:9 picture when it has one, the meta line, the title and up to
 * three lines of its description as plain text; a read lead's title turns ink2.
 */
@Composable
fun HbLeadItem(lead: Article, feeds: List<RssFeed>, onClick: () -> Unit) {
    val feed = feeds.firstOrNull { it.id == lead.feedId }
    Column(Modifier.fillMaxWidth().background(Hb.colors.paper)) {
        Column(
            Modifier
                .fillMaxWidth()
                .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 20.dp),
        ) {
            if (!lead.imageUrl.isNullOrBlank()) {
                HbThumb(lead.imageUrl, null, Modifier.fillMaxWidth().aspectRatio(HbDimens.LEAD_RATIO))
                Spacer(Modifier.height(14.dp))
            }
            HbMetaLine(feed, lead.isRead, TOP_TIME_FMT.format(lead.publishDate))
            Spacer(Modifier.height(8.dp))
            Text(
                lead.title, maxLines = 3, overflow = TextOverflow.Ellipsis,
                style = Hb.type.leadTitle, color = if (lead.isRead) Hb.colors.ink2 else Hb.colors.ink,
            )
            val excerpt = lead.description?.let { HtmlText.toPlainText(it) }
            if (!excerpt.isNullOrBlank()) {
                Spacer(Modifier.height(8.dp))
                Text(
                    excerpt, maxLines = 3, overflow = TextOverflow.Ellipsis,
                    style = Hb.type.leadExcerpt, color = Hb.colors.ink2,
                )
            }
        }
        HbRule()
    }
}

/**
 * One of the briefs under the lead: meta line and title, a thumbnail at the right when
 * [showImages] and the article has a picture, and an inset rule below unless [isLast].
 */
@Composable
fun HbBriefItem(
    article: Article,
    feeds: List<RssFeed>,
    showImages: Boolean,
    isLast: Boolean,
    onClick: () -> Unit,
) {
    val feed = feeds.firstOrNull { it.id == article.feedId }
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            HbMetaLine(feed, article.isRead, TOP_TIME_FMT.format(article.publishDate))
            Spacer(Modifier.height(6.dp))
            Text(
                article.title, maxLines = 3, overflow = TextOverflow.Ellipsis,
                style = Hb.type.briefTitle, color = if (article.isRead) Hb.colors.ink2 else Hb.colors.ink,
            )
        }
        if (showImages && !article.imageUrl.isNullOrBlank()) {
            HbThumb(article.imageUrl, null, Modifier.width(HbDimens.briefThumb).aspectRatio(4f / 3f))
        }
    }
    if (!isLast) Box(Modifier.padding(horizontal = 20.dp)) { HbRule() }
}
