/*
 * Draws the no-match state: the dateline for the given date and quote, then an HbStateView with
 * only a title and description, so no button is offered.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.Composable

import com.evvivio.android.ui.design.HbStateView

import java.util.Date

// Shown when no article matches the current selection.
internal class HbReadingPageNoMatchContent(
    private val today: Date,
    private val quote: String,
) {
    @Composable
    operator fun invoke() {
        HbDateline(today = today, quote = quote)
        HbStateView(
            title = "没有符合条件的文章",
            desc = "试试切换来源，或查看「全部」",
        )
    }
}
