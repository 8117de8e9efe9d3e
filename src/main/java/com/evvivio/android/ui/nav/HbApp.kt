/*
 * Builds the themed app shell. The nav controller's current route decides which bottom tab shows
 * as active. Selecting a tab goes through navigateToTab, and the nav host is placed inside the
 * scaffold's padding. The route only moves when the back stack changes, so the bar stays in step
 * with back presses as well as taps.
 */
package com.evvivio.android.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbTabItem
import com.evvivio.android.ui.design.HbTheme

@Composable
fun HbApp(darkTheme: Boolean? = null) {
    HbTheme(darkTheme = darkTheme) {
        val nav = rememberNavController()
        // Reading the back stack as state recomposes this shell whenever navigation changes the
        // top entry.
        val backStack by nav.currentBackStackEntryAsState()
        // This is null before the graph has a destination, and then no tab matches.
        val current = backStack?.destination?.route

        Scaffold(
            bottomBar = {
                HbBottomTabBar(current, nav::navigateToTab)
            },
            containerColor = Hb.colors.paper,
        ) { innerPadding ->
            HbNavHost(nav, Modifier.padding(innerPadding))
        }
    }
}

@Composable
private fun HbBottomTabBar(
    currentRoute: String?,
    onSelect: (HbTab) -> Unit,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Hb.colors.paper)
            .navigationBarsPadding()
    ) {
        HbRule()
        Row(
            Modifier
                .fillMaxWidth()
                .height(HbDimens.tabbar),
        ) {
            // A tab is active only when its route equals the current route exactly, so any other
            // route leaves every tab inactive. Weight 1f gives each tab an equal share of the
            // width.
            HbTab.all.forEach { tab ->
                HbTabItem(
                    label = tab.label,
                    icon = tab.icon,
                    active = currentRoute == tab.route,
                    onClick = { onSelect(tab) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}
