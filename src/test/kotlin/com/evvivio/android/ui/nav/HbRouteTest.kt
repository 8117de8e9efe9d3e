package com.evvivio.android.ui.nav

import android.net.Uri
import android.os.Bundle
import com.evvivio.android.ui.pages.article.HbArticleSeed
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class HbRouteTest {
    /** Reads a route's query the way the article destination's arguments receive it. */
    private fun argsOf(route: String): Bundle {
        val uri = Uri.parse(route)
        return Bundle().apply { uri.queryParameterNames.forEach { putString(it, uri.getQueryParameter(it)) } }
    }

    @Test
    fun seedSurvivesTheRouteWithAmpersandAndBlankFields() {
        val seed = HbArticleSeed(
            link = "https://feeds.example/a?x=1&y=2", title = "A&B = C?", source = "源 #1",
            image = "https://img.example/p.png", time = "2026-12-01 08:00:00",
        )
        val route = HbRoute.articleRoute(seed)
        assertEquals(seed, HbRoute.articleSeed(argsOf(route)))
        // blank fields are left out of the route and read back as empty strings
        assertEquals("", HbRoute.articleSeed(argsOf(route)).logo)
        assertEquals(HbArticleSeed(link = ""), HbRoute.articleSeed(null))
    }
}
