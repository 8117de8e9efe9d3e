/*
 * Runs the article page inside MainActivity with the stub backend, opening an article from the
 * discover tab by its title. The helpers wait by settling the main looper inside waitUntil,
 * because Room results and the end of the AI stream arrive only while that looper runs. The tests
 * cover a stored article with summary, cache, translation and favourite; an unstored link loaded
 * from the web with the more sheet; and the AI view model's rules on language, failure,
 * overlapping requests and a user key. The qualifier gives a tall screen.
 */
package com.evvivio.android.ui.pages.article

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.MainActivity
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.ui.screens.article.AiAssistState
import com.evvivio.android.ui.screens.article.ArticleAiAssistViewModel
import com.evvivio.android.ui.screens.article.LanguageType
import com.evvivio.android.util.MD5Util
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J26–J30: the article page opened from the discover tab of MainActivity, the stub as web and AI. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class HbArticlePageTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val app get() = EvvivioApplication.instance
    private val title = "A smaller build, a faster start"
    private val link = "https://feeds.example/articles/tech-1.html"
    private val md5 = MD5Util.generateMD5(link)
    /**
     * Each read asks the activity's ViewModelProvider, which returns the same
     * ArticleAiAssistViewModel instance for the activity every time.
     */
    private val ai get() = ViewModelProvider(rule.activity)[ArticleAiAssistViewModel::class.java]

    /**
     * Looks the article up by the MD5 of its link; null means no row was stored.
     */
    private fun stored() = runBlocking { app.rssRepository.getArticleByLinkMd5(md5) }

    /** Results posted to the main thread (Room, the AI stream's end) arrive only while its looper runs. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(15_000) { AppDriver.settle(50); condition() }

    /**
     * Waits up to 15 s until at least one node shows the text.
     */
    private fun waitText(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(text: String) = rule.onNodeWithText(text).performClick()

    /** The body's head block repeats the title above it (its text comes out spaced by the blanked rules). */
    private fun bodyShowsTitle() = rule.onAllNodes(SemanticsMatcher("title") { n ->
        n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.filterNot(Char::isWhitespace) == title.filterNot(Char::isWhitespace) }
    }).fetchSemanticsNodes().size >= 2

    /**
     * Taps the discover tab, waits for the article title and opens it; the AI button appearing
     * marks the page as loaded.
     */
    private fun openFromDiscover() {
        tap("发现")
        waitText(title)
        tap(title)
        until { rule.onAllNodesWithContentDescription("AI").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Opens the AI menu, then taps the named action in it.
     */
    private fun aiTap(action: String) {
        rule.onNodeWithContentDescription("AI").performClick()
        tap(action)
    }

    /** J26 stored, J28 summary then cache, J29 translation, J27 favourite and offline copy, back. */
    @Test
    fun syncedArticleReadsFetchesFullTextSummarizesAndSavesOffline() {
        // Adding the tech feed first makes the article a stored row. Opening it must then mark it
        // read and save full text that contains an h1.
        runBlocking { app.rssRepository.addFeed("", "https://feeds.example/tech.xml") }
        openFromDiscover()
        until { stored()!!.isRead && stored()!!.content.orEmpty().contains("<h1") && bodyShowsTitle() }

        aiTap("AI 摘要")
        // The summary counts as done once the cache preferences hold a key starting with the
        // article's MD5 and SUMMARIZE whose value contains "isCompleted":true. The second summary
        // request is then answered from the cache.
        until {
            app.getSharedPreferences("ai_result_cache", 0).all
                .any { (k, v) -> k.startsWith("$md5-SUMMARIZE") && "\"isCompleted\":true" in v.toString() }
        }
        aiTap("AI 摘要")
        waitText("已从缓存读取")
        aiTap("翻译全文")
        waitText("[EN] $title")

        rule.onNodeWithContentDescription("收藏").performClick()
        // Favouriting also stores an offline copy, seen as summary-DAO content for this MD5;
        // unfavouriting then clears the flag.
        until { stored()!!.isFavorite && runBlocking { ai.articleSummaryDao.contentFor(md5) } != null }
        rule.onNodeWithContentDescription("取消收藏").performClick()
        until { !stored()!!.isFavorite }

        // Back closes the page, and the AI button leaves the tree.
        rule.onNodeWithContentDescription("返回").performClick()
        until { rule.onAllNodesWithContentDescription("AI").fetchSemanticsNodes().isEmpty() }
    }

    /** J26 external (no stored row) and J30's more sheet. */
    @Test
    fun discoverLinkLoadsFromTheWebAndMoreSheetActs() {
        openFromDiscover()
        until { bodyShowsTitle() }
        // Without addFeed, the link has no stored row, and viewing the page stores none.
        assertNull(stored())

        rule.onNodeWithContentDescription("更多").performClick()
        tap("复制链接")
        waitText("链接已复制")
        val clip = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The copied text is the article's own link.
        assertEquals(link, clip.primaryClip!!.getItemAt(0).text)

        rule.onNodeWithContentDescription("更多").performClick()
        tap("在浏览器中打开")
        val started = shadowOf(app).nextStartedActivity
        // "Open in browser" starts an ACTION_VIEW intent on the link, read from the shadow rather
        // than launched.
        assertEquals(Intent.ACTION_VIEW to link, started.action to started.dataString)

        // The font-size and report items each answer with their own message.
        for ((item, toast) in listOf("字号" to "可在「设置 → 外观」调整正文字号", "举报" to "已提交举报")) {
            rule.onNodeWithContentDescription("更多").performClick()
            tap(item)
            waitText(toast)
        }
    }

    /** J28/J29 rules: no translation into the text's own language, the code's message on failure, a user key streams from the OpenAI-style endpoint. */
    @Test
    fun aiSkipsTranslationReportsFailureAndUsesTheUserKey() {
        // The text is written in the view model's current language, so translate refuses it and
        // sets the Error before any waiting.
        val en = ai.language.value == LanguageType.ENGLISH
        ai.translate("T", (if (en) "Written in English from start to end. " else "这是一篇已经用中文写成的文章。").repeat(5), "https://feeds.example/lang.html")
        assertEquals(if (en) "This article is already in English." else "这篇文章已经是中文，不需要翻译。", (ai.state.value as AiAssistState.Error).message)

        // An empty article fails, and the HTTP 400 code is carried into the Error message.
        ai.summarize("", "", "https://feeds.example/empty.html")
        until { ai.state.value is AiAssistState.Error }
        assertEquals("请求失败: HTTP 400", (ai.state.value as AiAssistState.Error).message)

        // A second request while the first may still read its token: only the second one streams.
        val vm = ai
        // Two summaries start back to back. The result holds Beta and not Alpha, so only the
        // second request's stream reaches aiResult.
        vm.summarize("A", "<p>Alpha comes first. Alpha again.</p>", "https://feeds.example/a.html")
        vm.summarize("B", "<p>Beta comes next. Beta again.</p>", "https://feeds.example/b.html")
        until { vm.state.value is AiAssistState.Success }
        assertEquals(listOf(false, true), listOf("Alpha", "Beta").map { it in vm.aiResult.value })

        // With a user endpoint and key set, the summary comes back as the two sentences separated
        // by a blank line.
        HbSettings.setAiEndpoint(app, "https://ai.example/v1/chat/completions")
        HbSettings.setAiKey(app, "sk-user")
        ai.summarize("T", "<p>One thing happened. Then another.</p>", "https://feeds.example/key.html")
        until { ai.state.value is AiAssistState.Success }
        assertEquals("One thing happened.\n\nThen another.", ai.aiResult.value)
    }
}
