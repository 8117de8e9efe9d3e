/*
 * Builds and reads the query-string routes for full-screen pages outside the bottom tabs.
 * articleRoute writes the link and any non-blank seed fields, each Uri-encoded. articleSeed reads
 * the same keys back from the navigation Bundle and turns missing values into empty strings. The
 * key names in articleRoute, ARTICLE_PATTERN and articleSeed must match for a seed to survive the
 * trip.
 */
package com.evvivio.android.ui.nav

import android.net.Uri
import android.os.Bundle
import com.evvivio.android.ui.pages.article.HbArticleSeed

/**
 * 应用路由表：底部 Tab 以外的全屏各路由。
 */
object HbRoute {
    const val ONBOARDING_SOURCES = "onboarding_sources"
    const val ONBOARDING_INTERESTS = "onboarding_interests"
    const val SETTINGS = "settings"
    const val EDIT_PROFILE = "edit_profile"
    const val ACCOUNT_SECURITY = "account_security"
    const val MEMBERSHIP = "membership"
    const val FEED_ADD = "feed_add"
    const val FAVORITES = "favorites"
    const val LEGAL = "legal"
    const val SEARCH = "search"
    const val ARTICLE = "article"

    /** 文章页路由模板；除 link 外的参数均可省略，读取时以空串兜底。 */
    const val ARTICLE_PATTERN = "$ARTICLE?link={link}&title={title}&source={source}&logo={logo}&image={image}&time={time}"

    /**
     * Link is appended even when blank, so every route starts with "?link=". Example: link "a b"
     * with title "T" gives "article?link=a%20b&title=T".
     */
    fun articleRoute(seed: HbArticleSeed): String {
        return buildString {
            append(ARTICLE)
            append("?link=")
            append(Uri.encode(seed.link))
            if (seed.title.isNotBlank()) append("&title=").append(Uri.encode(seed.title))
            if (seed.source.isNotBlank()) append("&source=").append(Uri.encode(seed.source))
            if (seed.logo.isNotBlank()) append("&logo=").append(Uri.encode(seed.logo))
            if (seed.image.isNotBlank()) append("&image=").append(Uri.encode(seed.image))
            if (seed.time.isNotBlank()) append("&time=").append(Uri.encode(seed.time))
        }
    }

    /**
     * The fields other than link take HbArticleSeed's defaults.
     */
    fun articleRoute(link: String): String = articleRoute(HbArticleSeed(link = link))

    /**
     * A null bundle yields a seed whose fields are all empty strings.
     */
    fun articleSeed(bundle: Bundle?): HbArticleSeed {
        return HbArticleSeed(
            link = bundle?.getString("link").orEmpty(),
            title = bundle?.getString("title").orEmpty(),
            source = bundle?.getString("source").orEmpty(),
            logo = bundle?.getString("logo").orEmpty(),
            image = bundle?.getString("image").orEmpty(),
            time = bundle?.getString("time").orEmpty(),
        )
    }
}
