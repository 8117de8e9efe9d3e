/*
 * Decides whether background traffic may run, from the active network's capabilities and the
 * Wi-Fi-only setting.
 */
package com.evvivio.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.evvivio.android.data.prefs.HbSettings

/** 网络状态工具。 */
object NetworkUtil {

    /**
     * 是否允许后台流量（同步、图片预热、正文预取）：须有可用网络；
     * 开启「仅 Wi-Fi」（[HbSettings.wifiOnly]）时还须是不计流量的网络。
     */
    fun allowBackgroundData(context: Context): Boolean {
        // A missing service, no active network or a network without internet access all give
        // false.
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
        // The Wi-Fi-only setting is read here on each call. With it on, any Wi-Fi network passes,
        // and so does any unmetered network.
        if (!HbSettings.wifiOnly(context)) return true
        return caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
}
