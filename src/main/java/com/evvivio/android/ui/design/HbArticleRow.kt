package com.evvivio.android.ui.design

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.evvivio.android.data.local.feedLogoModel
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.utils.HtmlText

/**
 * Instrument "art" rows and their reusable meta line ([HbMetaLine]).
 */

/**
 * Meta line atom: `[leading] [dot] logo name time [trailing]`, 7dp spacing by default.
 *
 * @param feed               feed (logo + name); null → placeholder logo, empty name
 * @param isRead             dims the logo to 0.5 when read
 * @param time               already-formatted time string shown after the source name
 * @param logoSize           size of the source logo
 * @param gap                spacing between atoms
 * @param timeColor          `ink3` by default
 * @param showUnreadDot      shows the unread dot, driven by [isRead]
 * @param leading / trailing optional leading mark / trailing affordance
 */
@Composable
fun HbMetaLine(
    feed: RssFeed?,
    isRead: Boolean,
    time: String,
    modifier: Modifier = Modifier,
    logoSize: Dp = HbDimens.artLogo,
    gap: Dp = 7.dp,
    timeColor: Color = Hb.colors.ink3,
    showUnreadDot: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null
) {
    Row(modifier, Arrangement.spacedBy(gap), Alignment.CenterVertically) {
        leading?.invoke()
        // Row spacing applies only to children that are composed, so an absent leading mark or dot
        // leaves no empty gap.
        if (showUnreadDot) HbUnreadDot(isRead)
        HbSourceLogo(
            logo = feedLogoModel(feed),
            name = feed?.title.orEmpty(),
            size = logoSize,
            alpha = if (isRead) 0.5f else 1f
        )
        // A null feed shows an empty name here while the logo falls back to its placeholder.
        HbSourceName(feed?.title.orEmpty())
        HbTimeText(time, color = timeColor)
        // Push trailing to the far edge.
        if (trailing != null) {
            // The weighted spacer takes the leftover width, which pushes trailing to the end.
            // Because spacedBy also puts a gap on each side of it, trailing ends up at least 2 ×
            // gap away from the time (14dp at the default).
            Spacer(Modifier.weight(1f))
            trailing()
        }
    }
}

/**
 * Instrument row "art" (padding 13/20/14, paper ground, top rule).
 *
 * Layout:
 *
 *   [meta: dot+logo+name+time (+trailing)] | [thumb?]
 *   [title: artTitle / artTitleRead, 2-line ellipsis]  |
 *   [excerpt (description stripped of HTML), 2-line ellipsis]
 *
 * The meta line and title sit in one column so the thumbnail sits to their right.
 *
 * @param timeText           caller-formatted time
 * @param showImage          false drops the thumbnail
 * @param showReadState      `false` disables the read-state styling and the unread dot
 * @param selectKey          pick key; defaults to [Article.id]. Ignored when [select] is null.
 * @param trailing           optional trailing affordance, hidden while selecting
 */
@Composable
fun HbArticleRow(
    article: Article,
    feed: RssFeed?,
    timeText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    showImage: Boolean = true,
    showReadState: Boolean = true,
    select: HbMultiSelectState? = null,
    selectKey: String = article.id,
    trailing: (@Composable () -> Unit)? = null
) {
    val colors = Hb.colors
    // One gate for all read styling: with showReadState false the logo, title, time, thumbnail and
    // excerpt all render as unread.
    val isRead = showReadState && article.isRead
    val selecting = select?.enabled == true
    // Picked is only true while selection is enabled; with no select state this is always false
    // and selectKey is never read.
    val picked = selecting && select?.isPicked(selectKey) == true
    val hasImage = showImage && !article.imageUrl.isNullOrBlank()
    val excerptColor = if (isRead) colors.ink3 else colors.ink2

    Column(
        modifier
            .fillMaxWidth()
            // picked rows get the `paper2` wash
            .background(if (picked) colors.paper2 else colors.paper)
    ) {
        // The hairline sits inside the background, so a picked row's wash also shows behind its
        // rule.
        HbRule() // top hairline
        // Clickable comes before padding, so the whole padded area takes taps, and with indication
        // null there is no ripple. While selection is enabled a tap toggles the pick instead of
        // calling onClick.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null
                ) { if (select != null && select.enabled) select.toggle(selectKey) else onClick() }
                .padding(horizontal = 20.dp)
                .padding(top = 13.dp, bottom = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.Start
            ) {
                // The thumbnail sits to the right of the meta line and title.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Only this column is weighted, so the thumbnail keeps its fixed
                    // HbDimens.thumb size and the title wraps in the width left over.
                    Column(Modifier.weight(1f)) {
                        // The pick mark leads the meta line while selecting; the trailing
                        // affordance is omitted then.
                        HbMetaLine(
                            feed,
                            isRead,
                            timeText,
                            Modifier.fillMaxWidth(),
                            timeColor = if (isRead) colors.ruleStrong else colors.ink3,
                            showUnreadDot = showReadState,
                            leading = select?.takeIf { it.enabled }?.let { { HbPickMark(it, selectKey) } },
                            trailing = if (selecting) null else trailing
                        )
                        Spacer(Modifier.height(6.dp))
                        Text(
                            article.title, maxLines = 2, overflow = TextOverflow.Ellipsis,
                            style = if (isRead) Hb.type.artTitleRead else Hb.type.artTitle,
                            color = if (isRead) colors.ink2 else colors.ink
                        )
                    }
                    // A null or blank imageUrl drops the thumbnail entirely, letting the meta and
                    // title column use the full row width.
                    if (hasImage) {
                        HbThumb(
                            article.imageUrl,
                            null,
                            Modifier.size(HbDimens.thumb).alpha(if (isRead) 0.7f else 1f)
                        )
                    }
                }
                // `description` may contain HTML; strip the tags so the preview shows readable text.
                val excerpt = article.description?.let { HtmlText.toPlainText(it) }
                // A description that is only markup or whitespace gives no excerpt and no 6dp
                // spacer, so no empty gap is left under the title.
                if (!excerpt.isNullOrBlank()) {
                    Spacer(Modifier.height(6.dp))
                    Text(
                        excerpt, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        style = Hb.type.artExcerpt, color = excerptColor
                    )
                }
            }
        }
    }
}
