/*
 * Drives the app through its launcher and Splash, with the stub backend that AppTestRunner starts,
 * to check the first import of the default feed pack and where Splash sends the user. Sessions
 * come from a real guest login against the stub and are written straight into AuthPrefs. Each
 * routing test therefore stores its session before it calls route(). route() opens the launcher
 * intent and reads which activity Splash started, without running that activity.
 */
package com.evvivio.android

import com.evvivio.android.data.auth.AuthPrefs
import com.google.gson.JsonParser
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** J01, J04: the app starts from its launcher, imports the default pack once and routes by session. */
@RunWith(AppTestRunner::class)
class StartAndSignInTest {
    private val app get() = AppDriver.app

    /**
     * Sends a JSON POST through a fresh OkHttpClient to the stub host and parses the response body
     * as a JSON object; a missing body fails on the non-null assertion.
     */
    private fun post(path: String, json: String) = JsonParser.parseString(
        OkHttpClient().newCall(
            Request.Builder().url("https://reader.example/$path")
                .post(json.toRequestBody("application/json".toMediaType())).build()
        ).execute().body!!.string()
    ).asJsonObject

    /** A guest session from the stub, stored the way the app stores it; the access token may be expired. */
    private fun storeSession(expired: Boolean = false, refreshToken: String? = null) {
        // The nanoTime suffix makes each call's deviceId differ from the one before.
        val data = post("api/v1/auth/login", """{"loginType":"guest","deviceId":"t${System.nanoTime()}","deviceType":"android","appVersion":"1"}""")
            .getAsJsonObject("data")
        // The expiry is written one second in the past when expired is true and one hour ahead
        // otherwise. commit, unlike apply, writes synchronously, so Splash reads the new values.
        AuthPrefs.of(app).edit()
            .putString(AuthPrefs.ACCESS_TOKEN, data["accessToken"].asString)
            .putString(AuthPrefs.REFRESH_TOKEN, refreshToken ?: data["refreshToken"].asString)
            .putLong(AuthPrefs.TOKEN_EXPIRE_TIME, System.currentTimeMillis() + if (expired) -1000 else 3_600_000)
            .commit()
    }

    @Test
    fun freshStartImportsTheDefaultPackOnceAndShowsLogin() {
        val screen = AppDriver.launch()
        assertEquals(LoginActivity::class.java, screen.javaClass)
        assertTrue("欢迎回来" in AppDriver.screenTexts(screen))
        val repo = (app as EvvivioApplication).rssRepository
        var feeds = 0
        // Polls up to 120 rounds, settling 500 ms each, until 27 feeds are stored, so it waits at
        // most about a minute for the import the application started. Once 27 is reached, the
        // remaining rounds do nothing.
        repeat(120) { if (feeds < 27) { AppDriver.settle(500); feeds = runBlocking { repo.getAllFeedsSync().size } } }
        assertEquals(27, feeds)
    }

    /** The activity Splash routes to, read from the intent it starts. */
    private fun route(): String {
        AppDriver.open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        AppDriver.settle()
        // Reads the intent Splash started rather than launching it, so the target activity never
        // runs.
        return shadowOf(app).nextStartedActivity.component!!.className
    }

    @Test
    fun splashRoutesBySessionAndOnboarding() {
        storeSession()
        assertEquals(OnboardingActivity::class.java.name, route())
        // With onboarding marked done, the same session now routes to MainActivity.
        HbOnboardingPrefs.markDone(app)
        assertEquals(MainActivity::class.java.name, route())
    }

    @Test
    fun expiredTokenIsRenewedAtTheStubAndARefusedRefreshGoesToLogin() {
        storeSession(expired = true)
        val old = AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, null)
        assertEquals(OnboardingActivity::class.java.name, route())
        // After the route with an expired token, a different access token is stored; this is how
        // the renewal at the stub is observed.
        assertNotEquals(old, AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, null))
        // With the refresh token "refused", the renewal is expected to fail and Splash sends the
        // user to Login.
        storeSession(expired = true, refreshToken = "refused")
        assertEquals(LoginActivity::class.java.name, route())
    }

    /** A splash closed while it renews the session (a turn of the phone) sends nobody to Login. */
    @Test
    fun splashClosedWhileRenewingOpensNoLogin() {
        storeSession(expired = true)
        // Destroying right after create ends the Splash while the renewal of its expired session
        // is still pending. settle then lets any queued start run, and none may appear.
        Robolectric.buildActivity(SplashActivity::class.java).create().destroy()
        AppDriver.settle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
