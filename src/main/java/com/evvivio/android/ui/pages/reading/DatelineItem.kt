/*
 * Thin composable wrapper that passes the date and quote straight to HbDateline, adding no layout
 * or state.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.runtime.Composable
import java.util.Date

/* ──────────────────────────────────────────────────────────────────────────
   아이템 composable
   ────────────────────────────────────────────────────────────────────────── */

@Composable
internal fun DatelineItem(today: Date, quote: String) {
    HbDateline(today = today, quote = quote)
}
