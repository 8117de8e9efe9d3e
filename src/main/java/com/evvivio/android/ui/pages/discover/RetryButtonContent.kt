/*
 * Builds a composable lambda that draws an HbBtn with the retry label and LineSm variant; invoking
 * it during composition emits the button.
 */
package com.evvivio.android.ui.pages.discover

import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant

internal fun RetryButtonContent(
    onRetry: () -> Unit,
): @Composable () -> Unit = {
    HbBtn(
        text = "重试",
        onClick = onRetry,
        variant = HbBtnVariant.LineSm,
    )
}
