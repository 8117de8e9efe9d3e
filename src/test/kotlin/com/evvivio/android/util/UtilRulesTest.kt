/*
 * Checks small app helpers under Robolectric with a plain Application: whether background data is
 * allowed for the active network and the Wi-Fi-only setting, how image paths become URLs, and the
 * MD5 and HTML-text helpers.
 */
package com.evvivio.android.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.utils.HtmlText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class UtilRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun wifiOnlyBlocksBackgroundDataOnMeteredNetworks() {
        val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
        // Replaces the active network's capabilities with one transport plus INTERNET, so each
        // call changes what allowBackgroundData sees.
        fun on(transport: Int) = shadowOf(cm).setNetworkCapabilities(
            cm.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addTransportType(transport)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            }
        )
        // With no setting written, cellular is refused, so Wi-Fi-only starts on. Turning it off
        // allows cellular, and with it back on, Wi-Fi is allowed.
        on(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertFalse(NetworkUtil.allowBackgroundData(ctx))
        HbSettings.setWifiOnly(ctx, false)
        assertTrue(NetworkUtil.allowBackgroundData(ctx))
        HbSettings.setWifiOnly(ctx, true)
        on(NetworkCapabilities.TRANSPORT_WIFI)
        assertTrue(NetworkUtil.allowBackgroundData(ctx))
    }

    @Test
    fun serverImagePathsResolveAgainstTheApiBase() {
        assertEquals("https://reader.example/api/v1/images/view/md5/ab", resolveImageUrl("/api/v1/images/view/md5/ab"))
        assertEquals("https://cdn.example/a.png", resolveImageUrl("https://cdn.example/a.png"))
        assertEquals("", resolveImageUrl(null))
    }

    @Test
    fun md5AndHtmlTextAreStable() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Util.generateMD5("abc"))
        // The paragraph ends and the newline between them collapse to a single space, and &amp; is
        // decoded.
        assertEquals("A & B C", HtmlText.toPlainText("<p>A &amp; B</p>\n<p>C</p>"))
        assertEquals("<b> & ", HtmlText.decodeEntities("&lt;b&gt; &amp; "))
    }
}
