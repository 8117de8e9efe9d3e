package com.evvivio.android.data.remote

import java.net.URI
import java.util.Locale

/**
 * 防盗链图片默认 Referer 推断器。
 *
 * 按图片 URL 的 host 用一张小的"站点 → Referer"表挑默认 Referer，
 * 未命中则回退到该 host 的站点根；读不出 host → null（不发 Referer）。
 */
object HotlinkHeaders {
    /** 统一使用的浏览器 UA。 */
    const val BROWSER_UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * host 后缀 → 默认 Referer。后缀匹配：`host == suffix` 或 `host.endsWith(".$suffix")`，
     * 取第一条命中项。
     */
    private val SITE_REFERERS: List<Pair<String, String>> = listOf(
        "mmbiz.qpic.cn" to "https://mp.weixin.qq.com/",
        "mmbiz.qlogo.cn" to "https://mp.weixin.qq.com/",
        "qlogo.cn" to "https://mp.weixin.qq.com/",
        "jiemian.com" to "https://www.jiemian.com/",
        "bohaishibei.com" to "https://bohaishibei.com/",
        "zhimg.com" to "https://www.zhihu.com/",
        "sinaimg.cn" to "https://weibo.com/",
        "hdslb.com" to "https://www.bilibili.com/",
        "itc.cn" to "https://www.sohu.com/",
        "byteimg.com" to "https://www.toutiao.com/",
    )

    /** 按图片 URL host 推断默认 Referer；命中 [SITE_REFERERS] 用对应站点，否则根据 host
     *  拼站点根 `https://<host>/`。端口忽略，仅取 host。读不出 host → null（不发 Referer）。纯函数。 */
    fun refererFor(imageUrl: String): String? {
        // A relative URL or a scheme without an authority has no host, so no Referer is sent.
        val host = hostOf(imageUrl) ?: return null
        // The first match wins, so order matters. The leading dot stops "notzhimg.com" from
        // matching "zhimg.com", while "pic1.zhimg.com" matches.
        val known = SITE_REFERERS.firstOrNull { (suffix, _) ->
            host == suffix || host.endsWith(".$suffix")
        }
        return known?.second ?: "https://$host/"
    }

    private fun hostOf(url: String): String? =
        try {
            // Lowercasing with Locale.ROOT makes suffix matching case-insensitive regardless of
            // device locale.
            URI(url).host?.lowercase(Locale.ROOT)?.takeIf { it.isNotBlank() }
        } catch (_: Exception) {
            // Syntax errors, such as unencoded spaces, yield null instead of throwing.
            null
        }
}
