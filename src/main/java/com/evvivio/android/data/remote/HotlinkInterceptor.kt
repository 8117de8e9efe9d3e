/*
 * Each request is rebuilt before it proceeds. Only headers the caller left unset are filled, so
 * explicitly set values always win.
 */
package com.evvivio.android.data.remote

import okhttp3.Interceptor
import okhttp3.Response

/**
 * 图片请求的防盗链拦截器：请求未自带时，补上 [HotlinkHeaders.refererFor] 推断的 Referer
 * 与浏览器 User-Agent [HotlinkHeaders.BROWSER_UA]。
 */
class HotlinkInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val builder = request.newBuilder()
        if (request.header("Referer") == null) {
            // When refererFor returns null, the request goes out without a Referer.
            HotlinkHeaders.refererFor(request.url.toString())?.let { builder.header("Referer", it) }
        }
        if (request.header("User-Agent") == null) {
            builder.header("User-Agent", HotlinkHeaders.BROWSER_UA)
        }
        return chain.proceed(builder.build())
    }
}
