/*
 * Tests the profile tab and the pages it opens inside MainActivity, signed in as a guest. The
 * outer rule resets StubServer, signs in through LoginActivity and marks onboarding done before
 * the compose rule launches the activity. see() and click() wait for nodes by text. call() talks
 * to the stub's REST API with the stored bearer token and returns the reply's data field. That
 * lets tests seed server state and check what the screens saved. favourites() seeds local
 * favourites through the repository. started() and relaunchedToLogin() check where the app
 * navigates after the session ends.
 */
package com.evvivio.android.ui.pages.profile

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.printToString
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.HbOnboardingPrefs
import com.evvivio.android.LoginActivity
import com.evvivio.android.MainActivity
import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.stubs.StubServer
import com.google.gson.JsonParser
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J31–J40, J45 through MainActivity, signed in as a guest on the login page at the stub. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class ProfilePagesTest {
    private val app get() = AppDriver.app
    /**
     * Not a rule on its own: the chain below wraps it, so MainActivity launches only after the
     * guest session exists.
     */
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // Resets the stub first, so the guest account and anything a test creates start
                // from a fresh stub.
                StubServer.reset()
                guest()
                HbOnboardingPrefs.markDone(app)
                // Drops the intents left by the login screen, so started() in a test sees only
                // what MainActivity starts.
                shadowOf(app).clearNextStartedActivities()
                base.evaluate()
            }
        }
    }.around(rule)

    private fun guest() {
        AppDriver.click(AppDriver.open(Intent(app, LoginActivity::class.java)), "以游客身份浏览")
        // Waits up to 50 rounds of settle(200) for the guest token to be stored.
        repeat(50) { if (token() == null) AppDriver.settle(200) }
    }

    private fun token() = AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, null)
    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Waits for each text; [tick] runs between looks. */
    private fun see(vararg texts: String, tick: () -> Unit = {}) = texts.forEach { text ->
        runCatching { rule.waitUntil(60_000) { has(text).also { if (!it) tick() } } }
            .onFailure { throw AssertionError("no '$text' on ${rule.onRoot().printToString()}") }
    }

    /**
     * Waits for the text, then takes the first match, or the last if [last] is set. Scrolling is
     * best-effort because the node may sit outside any scrollable; the click then always runs.
     */
    private fun click(text: String, last: Boolean = false) {
        see(text)
        val node = rule.onAllNodesWithText(text).run { if (last) onLast() else onFirst() }
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * [field] indexes the editable nodes in semantics order. Index 0 is the first text field on
     * the page.
     */
    private fun type(field: Int, text: String) = rule.onAllNodes(hasSetTextAction())[field].performTextReplacement(text)

    /**
     * Goes to the profile tab and waits for its heading before clicking the row, so the row is
     * looked up on the loaded page.
     */
    private fun open(row: String) = click("我的").also { see("阅读档案") }.let { click(row) }

    /** Calls the stub as the signed-in user; the answer's data. */
    private fun call(path: String, json: String? = null) = JsonParser.parseString(OkHttpClient().newCall(
        Request.Builder().url("https://reader.example/$path").header("Authorization", "Bearer ${token()}")
            .apply { json?.let { post(it.toRequestBody("application/json".toMediaType())) } }.build()
    ).execute().body!!.string()).asJsonObject["data"]

    /** feeds.example's tech feed added and its first [n] articles favourited; their titles. */
    private fun favourites(n: Int): List<String> = runBlocking {
        val repo = EvvivioApplication.instance.rssRepository
        repo.addFeed("", "https://feeds.example/tech.xml")
        val feed = repo.getAllFeedsSync().first { it.feedUrl == "https://feeds.example/tech.xml" }
        // Takes the feed's latest n unread articles, marks each a favourite and returns their
        // titles in that same order. favouritesListAndSearch indexes into that order.
        repo.getLatestUnreadArticlesByFeedId(feed.id, n).onEach { repo.toggleArticleFavorite(it.id, true) }.map { it.title }
    }

    /** The activity MainActivity starts, awaited. */
    private fun started(): Intent {
        // Waits up to 10 s for MainActivity to start something, then consumes that intent.
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    /** The app relaunched after the session ended: the next start shows Login. */
    private fun relaunchedToLogin() {
        // Ending the session restarts through SplashActivity. After that the token must be gone
        // and a fresh launch must land on LoginActivity.
        assertEquals(".SplashActivity", started().component!!.shortClassName)
        assertTrue(token() == null && AppDriver.launch() is LoginActivity)
    }

    /** J31 */
    @Test
    fun profileShowsUserStatsAndOpensEachRow() {
        // Two read reports on the stub before the profile loads. They give the two counts of "2"
        // checked below.
        listOf("a", "b").forEach { call("api/v1/reading/report", """{"url":"https://feeds.example/$it.html"}""") }
        favourites(3)
        click("我的")
        see(AuthPrefs.of(app).getString(AuthPrefs.USERNAME, null)!!, "免费用户", "还没有个性签名", "3", "2")
        assertEquals(2, rule.onAllNodesWithText("2").fetchSemanticsNodes().size) // this week, in all
        // Each row is paired with a text only its target page shows. Back must return to the
        // profile heading before the next row is tried.
        for ((row, page) in listOf("编辑资料" to "昵称", "会员与 AI 额度" to "选择方案", "消耗明细" to "选择方案",
            "账号与安全" to "当前账号", "我的收藏" to "共 3 篇", "收藏文章" to "共 3 篇",
            "隐私政策与用户协议" to "隐私政策", "关于 Evvivio" to "隐私政策", "阅读与同步设置" to "后台同步")) {
            click(row)
            see(page)
            rule.onNodeWithContentDescription("返回").performClick()
            see("阅读档案")
        }
    }

    /** J32 */
    @Test
    fun logoutAsksThenTheNextStartShowsLogin() {
        open("退出登录")
        // Cancelling the confirmation first proves it does not sign out. The second "退出登录" tap
        // takes the last match, the dialog's button, rather than the row.
        click("取消")
        click("退出登录")
        click("退出登录", last = true)
        relaunchedToLogin()
    }

    /** J33: from profile, then (signed in again) from account and security; the stub drops the account. */
    @Test
    fun deleteAccountFromProfileAndFromAccountPage() {
        // Kept so that after deletion the test can show the stub answers the old token with 401.
        val old = token()
        open("注销账户")
        click("注销账户", last = true)
        relaunchedToLogin()
        assertEquals(401, OkHttpClient().newCall(Request.Builder().url("https://reader.example/api/v1/user/profile")
            .header("Authorization", "Bearer $old").build()).execute().code)
        guest()
        rule.waitForIdle() // the login page moves on to Main
        // Clears the login screen's start of Main, so started() below returns what the deletion
        // starts.
        shadowOf(rule.activity).clearNextStartedActivities()
        open("账号与安全")
        click("注销账户")
        click("确认注销")
        assertEquals(".LoginActivity", started().component!!.shortClassName)
        // Checks the toast text and the cleared token in one comparison.
        assertEquals("账户已注销" to null, ShadowToast.getTextOfLatestToast() to token())
    }

    /** J34 */
    @Test
    fun editNicknameAndSignature() {
        // The server refuses the stored token before it expires here: the first 401 renews it.
        AuthPrefs.of(app).edit().putString(AuthPrefs.ACCESS_TOKEN, "refused").commit()
        open("编辑资料")
        see("昵称")
        // A lone space must count as empty and raise the required-field message.
        type(0, " ")
        click("保存")
        see("此项为必填项")
        type(0, "慢读者")
        type(1, "一天一篇")
        click("保存")
        see("已保存", "阅读档案", "慢读者", "一天一篇")
        // Reads the profile back from the stub, proving the save reached the server and not only
        // the screen.
        val user = call("api/v1/user/profile").asJsonObject
        assertEquals("慢读者 一天一篇", "${user["username"].asString} ${user["signature"].asString}")
    }

    /** J35: the picked image is uploaded, set in the profile and served from there. */
    @Test
    fun changeAvatarFromAPickedImage() {
        open("编辑资料")
        click("更换")
        // Writes a small 40×30 PNG to a temp file to act as the picked image.
        val png = File.createTempFile("avatar", ".png").apply {
            outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        val screen = shadowOf(rule.activity)
        // Answers the picker request that "更换" started with the file's URI, as if the user had
        // picked it.
        screen.receiveResult(screen.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        see("头像已更新")
        val url = call("api/v1/user/profile").asJsonObject["avatarUrl"].asString
        val image = OkHttpClient().newCall(Request.Builder().url("https://reader.example$url").build()).execute()
        // The avatar URL from the profile must serve content of type image/jpeg.
        assertEquals("image/jpeg", image.header("Content-Type"))
    }

    /** J36 */
    @Test
    fun bindEmailWithTheStubsCode() {
        open("账号与安全")
        see("未绑定")
        // An address without a top-level domain must be refused before any code is sent.
        type(0, "reader@example")
        click("获取验证码")
        see("请输入有效的邮箱地址")
        type(0, "reader@example.com")
        click("获取验证码")
        see("验证码已发送，请查收邮箱")
        // A two-digit code must be refused locally. Only the stub's recorded code then binds the
        // address.
        type(1, "12")
        click("绑定邮箱", last = true)
        see("请输入 6 位验证码")
        type(1, StubServer.lastCode("reader@example.com"))
        click("绑定邮箱", last = true)
        see("邮箱已绑定", "reader@example.com", "更换邮箱")
        assertEquals("reader@example.com", call("api/v1/user/profile").asJsonObject["email"].asString)
    }

    /** J37: the status the stub gives a user whose order is paid. */
    @Test
    fun membershipStatusFromTheStub() {
        // Creates an order through the stub's payment API and marks it paid directly, so the page
        // opens on an active membership.
        val order = call("api/v1/payment/zpay/create", """{"productId":"evvivio.service.monthly","channel":"alipay"}""")
        StubServer.markOrderPaid(order.asJsonObject["outTradeNo"].asString)
        open("会员与 AI 额度")
        see("续费 年卡 · ¥198", "当前方案：会员")
        assertTrue(rule.onAllNodes(hasText("到期 20", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    /** J38: unpaid, polling ends not confirmed; an order paid by test code turns membership on. */
    @Test
    fun buyAPlanOpensThePayUrlAndPolls() {
        open("会员与 AI 额度")
        click("月卡")
        click("微信支付")
        // Each purchase must open the stub's pay URL in a VIEW intent. The URL's last segment is
        // returned as the order ID for markOrderPaid.
        fun buy(): String {
            click("开通 月卡 · ¥28")
            see("等待支付结果…")
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue("${view.data}", "${view.data}".startsWith("https://reader.example/__stub/pay/"))
            return view.data!!.lastPathSegment!!
        }
        // The poll's 3 s waits pass on the main looper's clock while an order is pending.
        val poll = { if (has("等待支付结果…")) ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) }
        buy()
        // The pending button must be disabled while its order is being polled.
        rule.onNode(hasText("等待支付结果…") and hasClickAction()).assertIsNotEnabled()
        // The first order is never paid, so polling, with the clock advanced by poll, must end on
        // the not-confirmed message.
        see("暂未确认到支付结果，稍后可在本页重新查询", tick = poll)
        // The second order is paid as soon as it is created, so the next poll must find it and
        // turn membership on.
        StubServer.markOrderPaid(buy())
        see("会员已开通，感谢支持", tick = poll)
        see("当前方案：会员")
    }

    /** J39 */
    @Test
    fun favouritesListAndSearch() {
        val titles = favourites(3)
        open("我的收藏")
        see("共 3 篇", *titles.toTypedArray())
        // Searching the second title must find only it and hide the first.
        type(0, titles[1])
        see("找到 1 篇")
        assertTrue(!has(titles[0]))
        type(0, "不存在的关键词")
        // Clearing a query that matched nothing must restore the full list of 3.
        click("清空关键词")
        see("共 3 篇")
    }

    /** J40: one by its mark, the rest through the bulk bar, whose action waits for a pick. */
    @Test
    fun removeFavouritesOneAndInBulk() {
        val titles = favourites(3)
        open("我的收藏")
        see(titles[0])
        // The first article's own mark removes just that one, leaving 2.
        rule.onAllNodesWithContentDescription("取消收藏")[0].performClick()
        see("共 2 篇")
        click("管理")
        // The bulk remove button stays disabled until at least one article is picked.
        rule.onNode(hasText("取消收藏") and hasClickAction()).assertIsNotEnabled()
        click(titles[1])
        see("已选 1 篇")
        // Select-all counts only the 2 remaining articles.
        click("全选")
        see("已选 2 篇")
        click("取消收藏")
        see("还没有收藏的文章")
    }

    /** J45: privacy, terms and about from profile (from login: HbLoginPageTest). */
    @Test
    fun legalPagesFromProfile() {
        // These pages link to one another, so the test moves between them without going back to
        // the profile.
        open("关于 Evvivio")
        see("一、我们收集哪些信息")
        click("用户协议")
        see("一、服务说明")
        click("关于")
        see("这是什么")
    }
}
