package com.evvivio.android.ui.pages.feedadd

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** 以 http:// 或 https:// 开头且总长 > 10。 */
private fun isHttpUrl(url: String): Boolean =
    (url.startsWith("http://") || url.startsWith("https://")) && url.length > 10

/** 超时 / DNS / 连接失败归一文案。 */
private fun catalogErrorText(e: Throwable): String = when (e) {
    is SocketTimeoutException ->
        "内容服务暂时没有响应，请稍后再试。"
    is UnknownHostException,
    is ConnectException ->
        "无法连接服务器，请检查网络后重试"
    else ->
        e.message ?: "推荐源加载失败"
}

/** 去协议前缀与路径/查询。 */
fun hostOf(url: String): String =
    url.removePrefix("https://").removePrefix("http://")
        .substringBefore('/').substringBefore('?')

/** feed 类型短写。 */
fun prettyType(raw: String?): String? = when (raw) {
    "rss_2.0" -> "RSS 2.0"
    "rss_1.0" -> "RSS 1.0"
    "rss_0.9x" -> "RSS 0.9x"
    "atom_1.0" -> "Atom 1.0"
    "atom_0.3" -> "Atom 0.3"
    else -> raw
}
