/*
 * Holds the account security app bar title as one shared composable lambda, so every use gets the
 * same instance.
 */
package com.evvivio.android.ui.pages.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.evvivio.android.ui.design.HbAppBarTitle

internal object HbAccountSecurityPageSingletons {
  internal val appBarTitle: @Composable RowScope.() -> Unit = {
    HbAppBarTitle("账号与安全")
  }

}
