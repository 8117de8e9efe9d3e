package com.evvivio.android.data.local

/**
 * Bundled feed icons (`assets/logo/<slug>.png`), matched by RSS feed URL.
 */
object HbFeedLogos {

    /**
     * Asset-URI prefix; uriFor appends the slug and ".png", so each asset file name must equal its
     * slug exactly.
     */
    private const val SCHEME = "file:///android_asset/logo/"

    /**
     * Keys must equal the stored feedUrl exactly, including scheme, letter case and any trailing
     * slash, because only trimming is applied before lookup. A URL with a trailing space still
     * matches, but one that differs only by a trailing slash does not. Each value is a slug naming
     * a PNG under assets/logo.
     */
    private val BY_FEED_URL: Map<String, String> = mapOf(
        "https://feed.luobo8.com/" to "luobo8",
        "https://plink.anyfeeder.com/geekpark" to "geekpark",
        "https://www.oschina.net/news/rss" to "oschina",
        "https://plink.anyfeeder.com/ifanr" to "ifanr",
        "https://plink.anyfeeder.com/sspai" to "sspai",
        "https://plink.anyfeeder.com/gcores" to "gcores",
        "https://plink.anyfeeder.com/people/politics" to "people-politics",
        "https://plink.anyfeeder.com/chinadaily/china" to "chinadaily-china",
        "https://plink.anyfeeder.com/chinadaily/caijing" to "chinadaily-caijing",
        "https://plink.anyfeeder.com/chinadaily/world" to "chinadaily-world",
        "https://plink.anyfeeder.com/chinadaily/column" to "chinadaily-column",
        "https://plink.anyfeeder.com/qstheory" to "qstheory",
        "https://plink.anyfeeder.com/infzm/news" to "infzm-news",
        "https://plink.anyfeeder.com/infzm/recommends" to "infzm-recommends",
        "https://plink.anyfeeder.com/guangmingribao" to "guangmingribao",
        "https://plink.anyfeeder.com/huxiu" to "huxiu",
        "https://www.woshipm.com/feed" to "woshipm",
        "https://plink.anyfeeder.com/jingjiribao" to "jingjiribao",
        "https://plink.anyfeeder.com/jiemian/finance" to "jiemian-finance",
        "https://plink.anyfeeder.com/jiemian/business" to "jiemian-business",
        "https://plink.anyfeeder.com/jiemian/news" to "jiemian-news",
        "https://www.199it.com/feed" to "199it",
        "https://plink.anyfeeder.com/weixin/wallstreetcn" to "weixin-wallstreetcn",
        "https://plink.anyfeeder.com/weixin/newfortune" to "weixin-newfortune",
        "https://plink.anyfeeder.com/weixin/forbes_china" to "weixin-forbes-china",
        "https://www.tmtpost.com/feed" to "tmtpost",
        "https://blog.evvivio.example/index.xml" to "evvivio"
    )

    /** URI under `assets/logo/` for a feed URL, or null when no logo is known. */
    fun uriFor(feedUrl: String?): String? =
        BY_FEED_URL[feedUrl?.trim()]?.let { "$SCHEME$it.png" }
}
