package com.evvivio.android.data.remote

const val HTML_NOT_FEED_ERROR = "该地址返回的是网页而不是订阅源，请确认网址是否为 RSS 地址"

fun alternateFeedUrl(url: String): String? {
    return when {
        url.startsWith("https://www.") -> "https://${url.removePrefix("https://www.")}"
        url.startsWith("http://www.") -> "http://${url.removePrefix("http://www.")}"
        url.startsWith("https://") -> "https://www.${url.removePrefix("https://")}"
        url.startsWith("http://") -> "http://www.${url.removePrefix("http://")}"
        else -> null
    }
}

/**
 * Null and all other errors, such as 5xx or timeouts, return false.
 */
fun isFeedUrlProblem(error: String?): Boolean {
    if (error == null) return false
    return error == HTML_NOT_FEED_ERROR ||
        error.startsWith("HTTP 404") ||
        error.startsWith("HTTP 401") ||
        error.startsWith("HTTP 403") ||
        error.startsWith("HTTP 410")
}
