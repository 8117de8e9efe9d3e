/*
 * Renders the reading page's load-failure state as a callable object: invoking it draws an
 * HbStateView with an error icon and a retry button.
 */
package com.evvivio.android.ui.pages.reading

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.runtime.Composable

import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbStateView
import com.evvivio.android.ui.screens.home.HomeViewModel

internal class HbReadingPageErrorContent(
    private val viewModel: HomeViewModel,
) {
    @Composable
    operator fun invoke() {
        HbStateView(
            title = "加载失败",
            desc = "网络似乎不太稳定，请检查后重试。",
            icon = Icons.Outlined.ErrorOutline,
            action = {
                HbBtn(
                    text = "重试",
                    onClick = { viewModel.refreshContent() },
                    variant = HbBtnVariant.LineSm,
                )
            },
        )
    }
}
