/*
 * Drives LoginActivity through AppDriver against StubServer and judges each flow by two outcomes:
 * which activity the screen starts and whether AuthPrefs holds an access token. Each test opens a
 * fresh login screen with login(). It then types and clicks by visible text. next() reads
 * Robolectric's queue of started activities to learn where the screen went. Registration and
 * password reset read the mailed code from StubServer.lastCode, keyed by this instance's email.
 */
package com.evvivio.android.ui.pages.login

import android.app.Activity
import android.content.Intent
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.LoginActivity
import com.evvivio.android.OnboardingActivity
import com.evvivio.android.data.auth.AuthPrefs
import com.evvivio.stubs.StubServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J06–J09 and the login page's legal links: the login screen against the stub backend. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class HbLoginPageTest {
    private val app get() = AppDriver.app
    /**
     * Built from System.nanoTime(), so the address differs between test instances and one test's
     * registration does not share an account with another's.
     */
    private val email = "u${System.nanoTime()}@example.com"

    private fun login(): Activity = AppDriver.open(Intent(app, LoginActivity::class.java)).also { AppDriver.settle() }
    private fun texts(a: Activity) = AppDriver.screenTexts(a)
    /**
     * Null means no session is stored. The tests check it after a registration, a guest entry and
     * a refused code.
     */
    private fun token() = AuthPrefs.of(app).getString(AuthPrefs.ACCESS_TOKEN, null)

    /** The activity the login screen went on to, after waiting for the stub's answer. */
    private fun next(): String? {
        // Polls up to 50 rounds with AppDriver.settle(300) between looks. nextStartedActivity
        // removes the intent it returns, so each started activity is reported once. The result is
        // null if nothing starts in that time.
        repeat(50) { shadowOf(app).nextStartedActivity?.let { return it.component!!.className }; AppDriver.settle(300) }
        return null
    }

    private fun signIn(a: Activity, password: String) {
        AppDriver.type(a, 0, email)
        AppDriver.type(a, 1, password)
        AppDriver.click(a, "登录", 1)
    }

    @Test
    fun registerWithTheMailedCodeResetThePasswordAndLogInWithIt() {
        var a = login()
        AppDriver.click(a, "注册")
        AppDriver.type(a, 0, email)
        AppDriver.type(a, 1, "secret1")
        AppDriver.click(a, "获取验证码")
        // The !! fails the test right here if the stub recorded no code for this address.
        AppDriver.type(a, 2, StubServer.lastCode(email)!!)
        AppDriver.tick(a)
        AppDriver.click(a, "注册并开始阅读")
        assertEquals(OnboardingActivity::class.java.name, next())
        assertNotNull(token())
        // Clears the stored session so that the reset half starts signed out on a fresh login
        // screen.
        AuthPrefs.of(app).edit().clear().commit()

        a = login()
        AppDriver.click(a, "忘记密码")
        AppDriver.type(a, 0, email)
        AppDriver.click(a, "获取验证码")
        AppDriver.type(a, 1, StubServer.lastCode(email)!!)
        AppDriver.type(a, 2, "secret2")
        AppDriver.click(a, "重置密码")
        // The guest button showing again means the reset has returned to the sign-in form.
        assertTrue(AppDriver.waitFor(a, "以游客身份浏览"))
        // The old password must now be refused and the new one accepted. This proves the reset
        // changed it on the stub.
        signIn(a, "secret1")
        assertTrue(AppDriver.waitFor(a, "邮箱或密码错误"))
        signIn(a, "secret2")
        assertEquals(OnboardingActivity::class.java.name, next())
    }

    @Test
    fun guestEntersTheApp() {
        AppDriver.click(login(), "以游客身份浏览")
        assertEquals(OnboardingActivity::class.java.name, next())
        assertNotNull(token())
    }

    @Test
    fun checksStopBadInputAndShowTheServersMessage() {
        val a = login()
        AppDriver.type(a, 0, "not-an-email")
        AppDriver.click(a, "登录", 1)
        assertTrue(texts(a).containsAll(listOf("请输入有效的邮箱地址", "此项为必填项")))
        AppDriver.type(a, 1, "123")
        AppDriver.click(a, "登录", 1)
        assertTrue("密码至少 6 位" in texts(a))

        AppDriver.click(a, "注册")
        AppDriver.type(a, 0, email)
        AppDriver.type(a, 1, "secret1")
        AppDriver.click(a, "获取验证码")
        AppDriver.type(a, 2, "12")
        AppDriver.tick(a)
        AppDriver.click(a, "注册并开始阅读")
        assertTrue("请输入 6 位验证码" in texts(a))
        // Picks a six-digit code that cannot equal the mailed one. If the stub sent 000000 the
        // test types 111111, otherwise 000000.
        AppDriver.type(a, 2, if (StubServer.lastCode(email) == "000000") "111111" else "000000")
        AppDriver.click(a, "注册并开始阅读")
        assertTrue(AppDriver.waitFor(a, "验证码错误或已过期"))
        // A refused code must leave no session behind.
        assertNull(token())
    }

    @Test
    fun termsAndPrivacyOpenFromTheLoginScreenAndBackReturns() {
        val a = login()
        AppDriver.click(a, "用户协议")
        assertTrue(texts(a).any { it.endsWith("使用本应用即表示你已阅读并同意以下条款。") } && "一、服务说明" in texts(a))
        AppDriver.click(a, "隐私政策")
        assertTrue("一、我们收集哪些信息" in texts(a))
        AppDriver.click(a, "返回")
        assertTrue("欢迎回来" in texts(a))
    }
}
