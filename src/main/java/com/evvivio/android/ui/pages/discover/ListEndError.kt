/*
 * Builds the end-of-list footer for a failed load-more, showing the error message with an action
 * that calls onRetry.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal fun ListEndError(
    error: String,
    onRetry: () -> Unit,
): @Composable LazyItemScope.() -> Unit = {
    HbListEnd(
        text = "加载更多失败 · $error",
        actionLabel = "重试",
        onAction = onRetry,
    )
}
