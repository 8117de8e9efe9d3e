package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.evvivio.android.data.model.DailySelectionArticle
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSourceLogo
import com.evvivio.android.ui.design.HbSourceName
import com.evvivio.android.ui.design.HbTextBtn
import com.evvivio.android.ui.design.HbThumb
import com.evvivio.android.ui.design.HbTimeText
import com.evvivio.android.ui.design.HbUnreadDot

// Items of a discover category: the lead pick, the pick rows and the list footers.

/** Source line of a pick: unread dot, logo, name and the publish time as the service gives it. */
@Composable
private fun PickMeta(article: DailySelectionArticle, read: Boolean) {
    Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
        HbUnreadDot(read)
        HbSourceLogo(article.rssLogo, article.rssTitle, HbDimens.artLogo, if (read) 0.5f else 1f)
        HbSourceName(article.rssTitle)
        HbTimeText(article.publishTime, color = if (read) Hb.colors.ruleStrong else Hb.colors.ink3)
    }
}

/**
 * The category's first article, large: 16:9 picture when it has one, source line, title and a
 * three-line summary. A read pick's title turns ink2. A tap hands [article] to [onClick].
 */
@Composable
fun HbPickLead(
    article: DailySelectionArticle,
    read: Boolean,
    onClick: (DailySelectionArticle) -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier
            .fillMaxWidth()
            .clickable(remember { MutableInteractionSource() }, null) { onClick(article) },
    ) {
        if (!article.firstImageUrl.isNullOrBlank()) {
            HbThumb(article.firstImageUrl, null, Modifier.fillMaxWidth().aspectRatio(HbDimens.LEAD_RATIO))
            Spacer(Modifier.height(14.dp))
        }
        PickMeta(article, read)
        Spacer(Modifier.height(8.dp))
        Text(
            article.title, maxLines = 3, overflow = TextOverflow.Ellipsis,
            style = Hb.type.leadTitle, color = if (read) Hb.colors.ink2 else Hb.colors.ink,
        )
        if (!article.summary.isNullOrBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                article.summary, maxLines = 3, overflow = TextOverflow.Ellipsis,
                style = Hb.type.leadExcerpt, color = Hb.colors.ink2,
            )
        }
    }
}

/** A pick row like [com.evvivio.android.ui.design.HbArticleRow]: top rule, source line, title, thumbnail. */
@Composable
fun HbPickItem(article: DailySelectionArticle, read: Boolean, onClick: (DailySelectionArticle) -> Unit) {
    Column(Modifier.fillMaxWidth().background(Hb.colors.paper)) {
        HbRule()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(remember { MutableInteractionSource() }, null) { onClick(article) }
                .padding(horizontal = 20.dp)
                .padding(top = 13.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                PickMeta(article, read)
                Spacer(Modifier.height(6.dp))
                Text(
                    article.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                    style = if (read) Hb.type.artTitleRead else Hb.type.artTitle,
                    color = if (read) Hb.colors.ink2 else Hb.colors.ink,
                )
            }
            if (!article.firstImageUrl.isNullOrBlank()) {
                HbThumb(
                    article.firstImageUrl, null,
                    Modifier.size(HbDimens.thumb).alpha(if (read) 0.7f else 1f),
                )
            }
        }
    }
}

/** End of a list: a centred note, with an action after it when both [actionLabel] and [onAction] are given. */
@Composable
fun HbListEnd(text: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 18.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text, color = Hb.colors.ink3, style = Hb.type.meta, textAlign = TextAlign.Center)
        if (actionLabel != null && onAction != null) HbTextBtn(actionLabel, onAction)
    }
}

/**
 * Footer while more pages may follow. It is composed once the list is scrolled to its end, so it
 * asks [onLoadMore] for the next page then, and again whenever a load ends while it is still in
 * view; while [loading] it shows a spinner, otherwise a "加载更多" link.
 */
@Composable
fun HbLoadMore(loading: Boolean, onLoadMore: () -> Unit) {
    val load by rememberUpdatedState(onLoadMore)
    LaunchedEffect(loading) { if (!loading) load() }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(14.dp), color = Hb.colors.ink3, strokeWidth = 1.5.dp)
            Text("  正在加载…", color = Hb.colors.ink3, style = Hb.type.meta)
        } else {
            HbTextBtn("加载更多", onLoadMore)
        }
    }
}
