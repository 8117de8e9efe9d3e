/*
 * Wraps closing the home drawer as a reusable no-argument callback that calls setDrawerOpen(false)
 * on every invocation.
 */
package com.evvivio.android.ui.pages.reading

import com.evvivio.android.ui.screens.home.HomeViewModel

internal class HbReadingPageCloseDrawer(
  private val viewModel: HomeViewModel,
) : () -> Unit { override fun invoke() = viewModel.setDrawerOpen(false) }
