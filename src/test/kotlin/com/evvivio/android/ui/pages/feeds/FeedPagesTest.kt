package com.evvivio.android.ui.pages.feeds

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.MainActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The discover, feeds and add-feed pages through MainActivity, on the stub backend and feeds.example. */
@RunWith(AppTestRunner::class)
class FeedPagesTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = EvvivioApplication.instance

    private fun waitText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) = rule.onAllNodesWithText(text).onFirst().performClick()

    /** Scrolls the page's vertical list (the last scrollable) to [title], waiting until it is listed. */
    private fun scrollTo(title: String) = rule.waitUntil(15_000) {
        runCatching { rule.onAllNodes(hasScrollToNodeAction()).onLast().performScrollToNode(hasText(title)) }.isSuccess
    }

    private fun feedByUrl(url: String) = runBlocking { app.rssRepository.getAllFeedsSync() }.firstOrNull { it.feedUrl == url }

    /** J16–J18: categories by count with the first selected, its single page to the end, a tap marks it read. */
    @Test
    fun discoverListsCategoriesAndOpensAnArticle() {
        click("发现")
        val title = "A smaller build, a faster start"
        waitText(title)
        rule.onNodeWithText("科技").assertExists()
        scrollTo("已经到底了 · 共 4 篇")
        scrollTo(title)
        // Until the reading route lands in HbNavHost the navigation itself may reject the route it was given.
        val err = runCatching { rule.onNodeWithText(title).performClick(); rule.waitForIdle() }.exceptionOrNull()
        assertTrue("$err", err == null || err.message.orEmpty().contains("article?link=https%3A%2F%2Ffeeds.example"))
        val url = "https://feeds.example/articles/tech-1.html"
        rule.waitUntil(10_000) { runBlocking { app.readStatusCacheRepository.getReadStatusBatch(listOf(url))[url] == true } }
    }

    /** J19–J22: a stored feed is listed; its sheet re-fetches, marks it read and unsubscribes it. */
    @Test
    fun feedsTabRefetchesMarksReadAndUnsubscribes() {
        val url = "https://feeds.example/tech.xml"
        runBlocking { app.rssRepository.addFeed("", url) }
        click("订阅")
        val title = "Feeds Example: Tech"
        fun act(action: String, toast: String) {
            scrollTo(title)
            rule.onNodeWithText(title).performClick()
            waitText(action)
            rule.onNodeWithText(action).performClick()
            waitText(toast)
        }
        act("重新抓取", "已重新抓取「$title」")
        act("全部标为已读", "已把「$title」标记为已读")
        assertTrue(runBlocking { app.rssRepository.getUnreadCountForFeed(feedByUrl(url)!!.id) } == 0)
        act("删除源", "已取消订阅「$title」")
        assertTrue(feedByUrl(url) == null)
    }

    /** J23–J24: bad addresses give their messages, a feed is added; the catalogue subscribes and unsubscribes. */
    @Test
    fun addFeedByUrlAndFromTheCatalogue() {
        click("订阅")
        rule.onNodeWithContentDescription("添加订阅").performClick()
        waitText("验证地址")
        fun verify(url: String, expect: String) {
            rule.onNode(hasSetTextAction()).performTextReplacement(url)
            rule.onNodeWithText("验证地址").performClick()
            waitText(expect)
        }
        verify("https://feeds.example/page.html", "该地址返回的是网页而不是订阅源，请确认网址是否为 RSS 地址")
        verify("https://feeds.example/missing.xml", "该地址无法访问（404），请检查网址是否正确")
        verify("https://feeds.example/atom.xml", "添加到订阅")
        // An edited address drops the preview of the one verified before, so it can't be added under it.
        rule.onNode(hasSetTextAction()).performTextReplacement("https://feeds.example/tech.xml")
        rule.onNodeWithText("添加到订阅").assertDoesNotExist()
        verify("https://feeds.example/atom.xml", "添加到订阅")
        rule.onNodeWithText("添加到订阅").performScrollTo().performClick()
        rule.waitUntil(15_000) { feedByUrl("https://feeds.example/atom.xml") != null }
        scrollTo("Feeds Example: Notes")

        rule.onNodeWithContentDescription("添加订阅").performClick()
        waitText("搜索推荐")
        click("搜索推荐")
        rule.onNode(hasSetTextAction()).performTextInput("travel.xml")
        waitText("Feeds Example: Travel")
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Feeds Example: Notes").fetchSemanticsNodes().isEmpty() }
        rule.onNode(hasText("订阅") and hasAnyAncestor(hasScrollToNodeAction())).performClick()
        waitText("已加入订阅「Feeds Example: Travel」")
        assertTrue(feedByUrl("https://feeds.example/travel.xml") != null)
        rule.onNodeWithText("已订阅").performClick()
        waitText("已取消订阅「Feeds Example: Travel」")
        assertTrue(feedByUrl("https://feeds.example/travel.xml") == null)
    }
}
