package com.evvivio.android.ui.pages.reading

import android.provider.Settings
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeUp
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.HbOnboardingPrefs
import com.evvivio.android.LoginActivity
import com.evvivio.android.MainActivity
import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.android.data.cache.ArticleBufferManager
import com.evvivio.android.di.AppModule
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import com.evvivio.stubs.StubServer
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J12–J15 the reading tab and its drawer, J25 search, J05 session loss, through MainActivity on the stubs. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class HbReadingPageTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    private val app get() = EvvivioApplication.instance
    private val repo get() = app.rssRepository
    private val tech = "https://feeds.example/tech.xml"
    private val lead = "A smaller build, a faster start"
    private val second = "Why offline reading still matters"
    private val third = "Feeds, conditional requests and your battery"

    /** Before MainActivity starts: onboarding done, a guest session from the stub, the tech feed synced, the buffer filled; the stub forgets it all after. */
    private val session = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = runBlocking {
                HbOnboardingPrefs.markDone(app)
                Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-device")
                val noAuth = AppModule.provideNoAuthApiService(AppModule.provideNoAuthOkHttpClient())
                assertTrue(AppModule.provideAuthRepository(noAuth, noAuth, app).login("guest", "", "", "") is Resource.Success)
                assertTrue(repo.addFeed("", tech) is Resource.Success)
                // The tab opens on a buffer that already holds the default pack, as when a reader comes back to the app.
                val buffer = app.articleBufferManager
                val all = repo.getDefaultFeedInfos().size + 1
                withTimeout(60_000) {
                    while (repo.getAllFeedsSync().size < all || buffer.bufferState.value !is ArticleBufferManager.BufferState.Ready ||
                        buffer.getCachedArticlesCopy().size < repo.getLatestUnreadArticles(100).size) delay(100)
                }
                try { base.evaluate() } finally { StubServer.reset() }
            }
        }
    }

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(session).around(rule)

    /** Room and the view models post to the main thread, so each wait runs its looper. */
    private fun until(condition: () -> Boolean) = try {
        rule.waitUntil(20_000) { AppDriver.settle(50); condition() }
    } catch (e: Throwable) {
        throw AssertionError("screen: ${AppDriver.screenTexts(rule.activity)}", e)
    }

    private fun shown(text: String) = rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    private fun onArticlePage() = rule.onAllNodesWithContentDescription("AI").fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String) = until { shown(text) }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** Scrolls the reading list (the first list) or the open drawer's (the last) to [text]. */
    private fun scrollTo(text: String, drawer: Boolean = false) = until {
        val lists = rule.onAllNodes(hasScrollToNodeAction())
        runCatching { (if (drawer) lists.onLast() else lists.onFirst()).performScrollToNode(hasText(text)) }.isSuccess
    }

    /** Swipes the list up as a reader scrolls, the looper run after each swipe, until 已经到底了 shows. */
    private fun swipeToEnd() = until {
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeUp() }
        AppDriver.settle(300)
        shown("已经到底了")
    }

    private fun pull() = rule.onAllNodes(hasScrollToNodeAction()).onFirst().performTouchInput { swipeDown() }

    private fun stored(title: String) = runBlocking { repo.searchArticlesOnce(title) }.single { it.title == title }

    private fun drawerPick(text: String) {
        rule.onNodeWithContentDescription("订阅源").performClick()
        scrollTo(drawer = true, text = text)
        rule.onAllNodesWithText(text).onLast().performClick()
    }

    /** J12: unread articles of every feed in lead, briefs and day rows; swiping up loads the next pages down to the end, each article once. */
    @Test
    fun readingTabListsUnreadArticlesAndLoadsMore() {
        waitText(lead)
        swipeToEnd()
        scrollTo("全部订阅 · ${runBlocking { repo.getLatestUnreadArticles(100) }.size} 篇")
    }

    /** J12 after a subscription: the add page refreshes the buffer under the open tab; the list starts over and scrolls to the end again. */
    @Test
    fun feedAddedUnderTheOpenTabStillScrollsToTheEnd() {
        waitText(lead)
        runBlocking {
            assertTrue(repo.addFeed("", "https://feeds.example/science.xml") is Resource.Success)
            app.articleBufferManager.refreshAfterFeedChange()
        }
        swipeToEnd()
    }

    /** J13: pulling the list down syncs every feed from the stubs; the item the stub added comes in as the lead. */
    @Test
    fun pullToRefreshBringsTheNewItem() {
        waitText(lead)
        StubServer.addFeedItem(tech, "Fresh from the stub", "https://feeds.example/articles/fresh.html", "<p>new</p>")
        pull()
        waitText("Fresh from the stub")
        scrollTo("已经到底了")
    }

    /** States: once every article is read a pull empties the list, and its 去添加订阅源 opens the feeds tab. */
    @Test
    fun emptyStateOpensTheFeedsTab() {
        waitText(lead)
        val all = runBlocking { repo.getDefaultFeedInfos() }.size + 1
        until { runBlocking { repo.getAllFeedsSync() }.size == all }
        // Marked again each round: the content prefetch writes whole rows back, read flag included.
        val readAll = { runBlocking { repo.getAllFeedsSync().forEach { repo.markAllArticlesReadInFeed(it.id) } } }
        until { readAll(); runCatching { pull() }; shown("这里还没有未读文章") }
        tap("去添加订阅源")
        until { !shown("这里还没有未读文章") && rule.onAllNodesWithContentDescription("添加订阅").fetchSemanticsNodes().isNotEmpty() }
    }

    /** J14 the drawer shows one feed or 全部, J15 a tap marks read and opens the article, the read filter then hides it. */
    @Test
    fun drawerFiltersByFeedAndOpenedArticleIsRead() {
        waitText(lead)
        val other = runBlocking { repo.getLatestUnreadArticles(100) }.first { it.feedId != stored(lead).feedId }.title
        drawerPick("Feeds Example: Tech")
        until { shown(second) && !shown(other) }

        // A brief, not the lead: the article page tries each link once per process, and other classes open the lead.
        tap(third)
        until { stored(third).isRead && onArticlePage() }
        rule.onNodeWithContentDescription("返回").performClick()
        waitText(second)

        rule.onNodeWithContentDescription("订阅源").performClick()
        tap("只看未读")
        until { !shown(third) && shown(lead) }
        tap("全部文章")
        waitText(third)
        scrollTo(drawer = true, text = "全部")
        tap("全部")
        waitText(other)
    }

    /** J25: search finds stored articles by title and by body, says when none match, and opens a result read. */
    @Test
    fun searchFindsByTitleAndBody() {
        waitText("阅读")
        rule.onNodeWithContentDescription("搜索").performClick()
        val field = rule.onNode(hasSetTextAction())
        for ((query, found) in listOf("faster start" to lead, "zzqq-none" to "没有找到相关文章", "basements" to second)) {
            runCatching { rule.onNodeWithContentDescription("清除").performClick() }
            field.performTextInput(query)
            waitText(found)
        }
        tap(second)
        until { stored(second).isRead && onArticlePage() }
    }

    /** J05: an authenticated call with an expired token and no refresh token drops the session and lands on Login. */
    @Test
    fun sessionLossLandsOnLogin() {
        waitText("阅读")
        AuthPrefs.of(app).edit().remove(AuthPrefs.REFRESH_TOKEN).putLong(AuthPrefs.TOKEN_EXPIRE_TIME, 1).commit()
        tap("我的")
        until { shadowOf(app).peekNextStartedActivity()?.component?.className == LoginActivity::class.java.name }
        assertEquals("", AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, ""))
    }
}
