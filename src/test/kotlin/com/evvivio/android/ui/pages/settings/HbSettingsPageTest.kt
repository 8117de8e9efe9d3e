/*
 * Drives the settings page of MainActivity through the Compose test rule under Robolectric and
 * checks where each control's effect lands: values in HbSettings, the unique periodic work in
 * WorkManager, rows in the article DAO, files in the image cache, and the replies of the
 * connection test. signIn runs before every test and leaves a signed-in guest session with a test
 * WorkManager. Each test then calls open() before touching the page, and uses tap() and waitFor()
 * for later steps, because rows can sit below the visible area and results can arrive after a
 * delay.
 */
package com.evvivio.android.ui.pages.settings

import android.Manifest
import android.provider.Settings
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.work.NetworkType
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.MainActivity
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.di.AppModule
import com.evvivio.android.util.Resource
import java.io.File
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** J41–J44: the settings page opened from the profile tab of MainActivity, on the stubs. */
@RunWith(AppTestRunner::class)
class HbSettingsPageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = EvvivioApplication.instance

    @Before
    fun signIn() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
        val noAuth = AppModule.provideNoAuthApiService(AppModule.provideNoAuthOkHttpClient())
        // Builds the repository straight from AppModule's provider functions and passes the one
        // no-auth service for both service parameters; the assertion stops the test unless the
        // guest login gives Resource.Success, so every test starts signed in.
        assertTrue(runBlocking { AppModule.provideAuthRepository(noAuth, noAuth, app).login("guest", "", "", "") } is Resource.Success)
        // WorkManagerTestInitHelper installs a WorkManager with the app's own configuration that
        // runs work on a synchronous executor, so whatever the page enqueues or cancels shows up
        // in getWorkInfosForUniqueWork as soon as the tap returns.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
    }

    private fun open() {
        rule.onNodeWithText("我的").performClick()
        rule.onNodeWithContentDescription("设置").performClick()
        waitFor(hasText("后台同步"))
    }

    private fun waitFor(m: SemanticsMatcher) = rule.waitUntil(15_000) { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun syncSettingsRescheduleThePeriodicWorkAndNotifyAsksPermission() {
        open()
        // Cancelled or replaced runs stay in the unique-work history, so only a non-cancelled
        // entry counts; singleOrNull gives null when none is left, and the check after auto-sync
        // is switched off relies on that.
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hb_periodic_sync").get()
            .singleOrNull { it.state != WorkInfo.State.CANCELLED }
        // One tap on the Wi-Fi switch is expected to leave the work needing only CONNECTED (any
        // network). The 360-minute interval (360 × 60,000 = 21,600,000 ms) is the one in force
        // before the frequency is changed.
        tap("仅 Wi-Fi")
        assertEquals(NetworkType.CONNECTED, work()!!.constraints.requiredNetworkType)
        assertEquals(360 * 60_000L, work()!!.periodicityInfo!!.repeatIntervalMillis)
        tap("同步频率")
        rule.onNodeWithText("每 1 小时").performClick()
        assertEquals(60 * 60_000L, work()!!.periodicityInfo!!.repeatIntervalMillis)
        assertEquals(60, HbSettings.syncIntervalMinutes(app))
        tap("自动同步")
        assertNull(work())
        tap("新文章通知")
        assertTrue(HbSettings.syncNotify(app))
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(rule.activity).lastRequestedPermission.requestedPermissions.toList())
    }

    @Test
    fun readingPreferencesAreStored() {
        open()
        tap("列表显示图片")
        tap("自动加载全文")
        assertFalse(HbSettings.showListImages(app))
        assertFalse(HbSettings.autoFullText(app))
    }

    @Test
    fun storageClearsImageCacheReadArticlesAndExpiredOnes() {
        // Four articles cover each case: read and 1 day old, read favourite, unread and 60 days
        // old, and unread favourite at 60 days; age × day moves publishDate that many days back.
        val day = 86_400_000L
        fun art(id: String, read: Boolean, fav: Boolean, age: Int) = Article(
            id, null, id, null, null, link = "https://x.example/$id", linkMd5 = id,
            publishDate = Date(System.currentTimeMillis() - age * day), isRead = read, isFavorite = fav,
        )
        val dao = app.rssRepository.articleDao
        runBlocking { dao.insertAll(listOf(art("read", true, false, 1), art("readFav", true, true, 1), art("old", false, false, 60), art("oldFav", false, true, 60))) }
        val cached = File(app.cacheDir, "image_cache/x.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        open()
        tap("清除图片缓存")
        rule.onNodeWithText("清除").performClick()
        waitFor(hasText("已清除", substring = true) and hasText("图片缓存", substring = true))
        assertFalse(cached.exists())
        tap("清除已读文章")
        rule.onNodeWithText("删除").performClick()
        waitFor(hasText("已清除 1 篇文章"))
        tap("文章保留期")
        rule.onNodeWithText("7 天").performClick()
        waitFor(hasText("篇超期文章", substring = true))
        assertEquals(7, HbSettings.retentionDays(app))
        val left = runBlocking { listOf("read", "readFav", "old", "oldFav").filter { dao.getArticleById(it) != null } }
        // Trace: the read-article clear removes only "read", because "readFav" is a favourite, and
        // the 7-day retention removes only "old", because "oldFav" is a favourite. That leaves
        // "readFav" and "oldFav", in the order of the list filtered above.
        assertEquals(listOf("readFav", "oldFav"), left)
    }

    @Test
    fun ownAiKeyMovesWithTheSwitchAndTheConnectionTestReports() {
        open()
        tap("使用自己的 API Key")
        fun field(i: Int) = rule.onAllNodes(hasSetTextAction())[i]
        fun check(expect: String) {
            tap("测试连接")
            waitFor(hasText(expect))
        }
        field(0).performTextReplacement("https://ai.example/v1/chat/completions")
        check("密钥未通过校验（HTTP 401），请检查 API Key")
        field(2).performTextReplacement("sk-test")
        // The key field is masked with one bullet per character, and "sk-test" has 7.
        field(2).assert(hasText("•••••••"))
        rule.onNodeWithContentDescription("显示密钥").performClick()
        field(2).assert(hasText("sk-test"))
        check("连接正常，deepseek-chat 可用")
        field(0).performTextReplacement("https://ai.example/v1/chat")
        check("接口地址不存在（HTTP 404），请检查地址")
        field(0).performTextReplacement("")
        check("请先填写接口地址")
        // Switching own-key mode off clears the stored key. Switching it back on must restore
        // "sk-test" both in HbSettings and in field 2.
        tap("使用自己的 API Key")
        assertEquals("", HbSettings.aiKey(app))
        tap("使用自己的 API Key")
        assertEquals("sk-test", HbSettings.aiKey(app))
        field(2).assert(hasText("sk-test"))
    }
}
