/*
 * Defines the four bottom-bar tabs as a sealed class, each pairing a route key with its label and
 * outlined icon.
 */
package com.evvivio.android.ui.nav

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.MenuBook
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.RssFeed
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * 底栏 Tab：路由、标签与图标。
 */
sealed class HbTab(
    val route: String,
    val label: String,
    val icon: ImageVector,
) {
    object Reading  : HbTab("reading",  "阅读", Icons.Outlined.MenuBook)
    object Discover : HbTab("discover", "发现", Icons.Outlined.Explore)
    object Feeds    : HbTab("feeds",    "订阅", Icons.Outlined.RssFeed)
    object Profile  : HbTab("profile",  "我的", Icons.Outlined.Person)

    companion object {
        /**
         * Lazy so the list is built on first read rather than during HbTab's class initialization,
         * when the nested objects could still be null.
         */
        val all: List<HbTab> by lazy {
            listOf(Reading, Discover, Feeds, Profile)
        }
    }
}
