package com.evvivio.android.ui.pages.profile

import android.app.Activity
import android.content.Intent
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
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** J31–J40, J45 through MainActivity, with a guest session made on the login page at the stub. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class ProfilePagesTest {
    private val app get() = AppDriver.app
    private val session = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                AppDriver.click(AppDriver.open(Intent(app, LoginActivity::class.java)), "以游客身份浏览")
                repeat(50) { if (token() == null) AppDriver.settle(200) }
                HbOnboardingPrefs.markDone(app)
                shadowOf(app).clearNextStartedActivities()
                base.evaluate()
            }
        }
    }
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(session).around(rule)

    private fun token() = AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, null)

    private fun has(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitText(text: String, tick: () -> Unit = {}) = runCatching {
        rule.waitUntil(60_000) { has(text).also { if (!it) tick() } }
    }.getOrElse { throw AssertionError("no '$text' on ${rule.onRoot().printToString()}") }

    private fun click(text: String, last: Boolean = false) {
        waitText(text)
        val node = rule.onAllNodesWithText(text).run { if (last) onLast() else onFirst() }
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    private fun type(index: Int, text: String) = rule.onAllNodes(hasSetTextAction())[index].performTextReplacement(text)

    private fun back() = rule.onNodeWithContentDescription("返回").performClick()

    /** Opens the profile tab, then the row [row]. */
    private fun open(row: String) {
        click("我的")
        waitText("阅读档案")
        click(row)
    }

    /** Calls the stub as the signed-in user. */
    private fun call(method: String, path: String, json: String? = null) = JsonParser.parseString(
        OkHttpClient().newCall(
            Request.Builder().url("https://reader.example/$path").header("Authorization", "Bearer ${token()}")
                .method(method, json?.toRequestBody("application/json".toMediaType())).build()
        ).execute().body!!.string()
    ).asJsonObject

    /** The tech feed of feeds.example added and its first [n] articles favourited; their titles. */
    private fun favourites(n: Int): List<String> = runBlocking {
        val repo = EvvivioApplication.instance.rssRepository
        repo.addFeed("", "https://feeds.example/tech.xml")
        val feed = repo.getAllFeedsSync().first { it.feedUrl == "https://feeds.example/tech.xml" }
        repo.getLatestUnreadArticlesByFeedId(feed.id, n).onEach { repo.toggleArticleFavorite(it.id, true) }.map { it.title }
    }

    /** The activity the app starts next, launched as a phone would (following Splash). */
    private fun nextStart(): Activity {
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        val next = shadowOf(rule.activity).nextStartedActivity
        assertEquals(app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component, next.component)
        return AppDriver.launch()
    }

    /** J31: the stub's user, reading statistics and favourites count; every row opens its page. */
    @Test
    fun profileShowsUserStatsAndOpensEachRow() {
        listOf("a", "b").forEach { call("POST", "api/v1/reading/report", """{"url":"https://feeds.example/articles/$it.html"}""") }
        favourites(3)
        click("我的")
        waitText(AuthPrefs.of(app).getString(AuthPrefs.USERNAME, null)!!)
        assertTrue(has("免费用户") && has("还没有个性签名"))
        waitText("2")
        assertEquals(2, rule.onAllNodesWithText("2").fetchSemanticsNodes().size)
        waitText("3")
        for ((row, page) in listOf("编辑资料" to "昵称", "会员与 AI 额度" to "选择方案", "消耗明细" to "选择方案",
            "账号与安全" to "当前账号", "我的收藏" to "共 3 篇", "收藏文章" to "共 3 篇",
            "隐私政策与用户协议" to "隐私政策", "关于 Evvivio" to "隐私政策")) {
            click(row)
            waitText(page)
            back()
            waitText("阅读档案")
        }
    }

    /** J32: logging out asks first; confirmed, the next start shows Login. */
    @Test
    fun logoutAsksThenTheNextStartShowsLogin() {
        open("退出登录")
        click("取消")
        assertTrue(token() != null)
        click("退出登录")
        click("退出登录", last = true)
        rule.waitUntil(10_000) { token() == null }
        assertTrue(nextStart() is LoginActivity)
    }

    /** J33: deleting the account from profile and from account and security ends at Login; the stub forgets it. */
    @Test
    fun deleteAccountFromProfileAndFromAccountPage() {
        val old = token()
        open("注销账户")
        click("注销账户", last = true)
        rule.waitUntil(10_000) { token() == null }
        assertTrue(nextStart() is LoginActivity)
        assertEquals(401, OkHttpClient().newCall(Request.Builder().url("https://reader.example/api/v1/user/profile")
            .header("Authorization", "Bearer $old").build()).execute().code)

        AppDriver.click(AppDriver.open(Intent(app, LoginActivity::class.java)), "以游客身份浏览")
        repeat(50) { if (token() == null) AppDriver.settle(200) }
        rule.waitForIdle() // the login page moves on to Main
        shadowOf(rule.activity).clearNextStartedActivities()
        open("账号与安全")
        click("注销账户")
        click("确认注销")
        rule.waitUntil(10_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(rule.activity).nextStartedActivity.component!!.className)
        assertEquals("账户已注销" to null, ShadowToast.getTextOfLatestToast() to token())
    }

    /** J34: an empty nickname is refused; nickname and signature are saved at the stub and shown. */
    @Test
    fun editNicknameAndSignature() {
        open("编辑资料")
        waitText("昵称")
        type(0, " ")
        click("保存")
        waitText("此项为必填项")
        type(0, "慢读者")
        type(1, "一天一篇")
        click("保存")
        waitText("已保存")
        waitText("阅读档案")
        waitText("慢读者")
        waitText("一天一篇")
        val profile = call("GET", "api/v1/user/profile")["data"].asJsonObject
        assertEquals("慢读者" to "一天一篇", profile["username"].asString to profile["signature"].asString)
    }

    /** J35: a picked image is uploaded, saved in the profile and served from the stub. */
    @Test
    fun changeAvatarFromAPickedImage() {
        open("编辑资料")
        click("更换")
        val activity = rule.activity
        val pick = shadowOf(activity).nextStartedActivityForResult
        val png = File.createTempFile("avatar", ".png").apply {
            val bmp = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
            outputStream().use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
        }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        waitText("头像已更新")
        val url = call("GET", "api/v1/user/profile")["data"].asJsonObject["avatarUrl"].asString
        assertTrue(url, url.startsWith("/api/v1/images/view/md5/"))
        val image = OkHttpClient().newCall(Request.Builder().url("https://reader.example$url").build()).execute()
        assertEquals("image/jpeg", image.header("Content-Type"))
    }

    /** J36: e-mail and code are checked, then the stub's code binds the e-mail. */
    @Test
    fun bindEmailWithTheStubsCode() {
        open("账号与安全")
        waitText("未绑定")
        type(0, "reader@example")
        click("获取验证码")
        waitText("请输入有效的邮箱地址")
        type(0, "reader@example.com")
        click("获取验证码")
        waitText("验证码已发送，请查收邮箱")
        type(1, "12")
        click("绑定邮箱", last = true)
        waitText("请输入 6 位验证码")
        type(1, StubServer.lastCode("reader@example.com"))
        click("绑定邮箱", last = true)
        waitText("邮箱已绑定")
        waitText("reader@example.com")
        assertEquals("reader@example.com", call("GET", "api/v1/user/profile")["data"].asJsonObject["email"].asString)
    }

    private fun order(plan: String = "evvivio.service.monthly") =
        call("POST", "api/v1/payment/zpay/create", """{"productId":"$plan","channel":"alipay"}""")["data"].asJsonObject["outTradeNo"].asString

    /** J37: membership status comes from the stub: free, then a member once an order is paid there. */
    @Test
    fun membershipStatusFromTheStub() {
        open("会员与 AI 额度")
        waitText("未开通")
        assertTrue(has("免费用户") && has("开通 年卡 · ¥198"))
        StubServer.markOrderPaid(order())
        click("刷新")
        waitText("续费 年卡 · ¥198")
        assertTrue(has("当前方案：会员") && rule.onAllNodes(hasText("到期 ", substring = true)).fetchSemanticsNodes().isNotEmpty())
    }

    /** J38: a plan's order opens its pay URL; unpaid, polling ends not confirmed; paid by test code, membership turns on. */
    @Test
    fun buyAPlanOpensThePayUrlAndPolls() {
        open("会员与 AI 额度")
        click("月卡")
        click("微信支付")
        fun buy(): String {
            click("开通 月卡 · ¥28")
            waitText("等待支付结果…")
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertTrue("${view.data}", "${view.data}".startsWith("https://reader.example/__stub/pay/"))
            return view.data!!.lastPathSegment!!
        }
        // The poll's 3 s waits pass on the main looper's clock while an order is pending.
        val poll = { if (has("等待支付结果…")) ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS) }
        buy()
        rule.onNode(hasText("等待支付结果…") and hasClickAction()).assertIsNotEnabled()
        waitText("暂未确认到支付结果，稍后可在本页重新查询", poll)
        StubServer.markOrderPaid(buy())
        waitText("会员已开通，感谢支持", poll)
        waitText("当前方案：会员")
    }

    /** J39: favourites are listed and searched; a search without hits can be cleared. */
    @Test
    fun favouritesListAndSearch() {
        val titles = favourites(3)
        open("我的收藏")
        waitText("共 3 篇")
        titles.forEach { waitText(it) }
        type(0, titles[1])
        waitText("找到 1 篇")
        assertTrue(!has(titles[0]))
        type(0, "不存在的关键词")
        waitText("没有找到相关文章")
        click("清空关键词")
        waitText("共 3 篇")
    }

    /** J40: one favourite removed by its mark, the rest through the bulk bar (disabled with none picked). */
    @Test
    fun removeFavouritesOneAndInBulk() {
        val titles = favourites(3)
        open("我的收藏")
        waitText(titles[0])
        rule.onAllNodesWithContentDescription("取消收藏")[0].performClick()
        waitText("共 2 篇")
        click("管理")
        rule.onNode(hasText("取消收藏") and hasClickAction()).assertIsNotEnabled()
        click(titles[1])
        waitText("已选 1 篇")
        click("全选")
        waitText("已选 2 篇")
        click("取消收藏")
        waitText("还没有收藏的文章")
    }

    /** J45: privacy, terms and about from profile, and the terms from the login page. */
    @Test
    fun legalPagesFromProfileAndLogin() {
        open("关于 Evvivio")
        waitText("一、我们收集哪些信息")
        click("用户协议")
        waitText("一、服务说明")
        click("关于")
        waitText("这是什么")
        val login = AppDriver.open(Intent(app, LoginActivity::class.java))
        AppDriver.click(login, "用户协议")
        rule.waitForIdle() // the rule's clock drives every composition
        assertTrue("${AppDriver.screenTexts(login)}", "一、服务说明" in AppDriver.screenTexts(login))
        AppDriver.click(login, "隐私政策")
        rule.waitForIdle()
        assertTrue("一、我们收集哪些信息" in AppDriver.screenTexts(login))
    }
}
