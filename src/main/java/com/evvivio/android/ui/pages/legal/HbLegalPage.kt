package com.evvivio.android.ui.pages.legal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbAppBarTitle

/**
 * 次级页顶栏仅标题，无副标题。
 */
internal val HbLegalPageAppBarTitle: @Composable RowScope.() -> Unit = {
    HbAppBarTitle("政策与关于")
}
