/*
 * Renders a sign-in screen with three tabs: login, email registration and password reset. Each tab
 * is backed by its own Hilt view model. HbLoginPage collects each view model's state, loading and
 * error flows and passes them into three form composables. It reacts to Success states by calling
 * onAuthenticated, or by returning to the login tab after a reset. Code-sent events carry no data,
 * so small FlowCollector classes turn each one into an incremented int tick that the forms use as
 * a LaunchedEffect key to start a countdown and show a toast. The forms keep their field text in
 * remembered state and check it with validateEmail and validatePassword before calling back. Click
 * handlers hold MutableState objects, so they read field values at the moment of the click.
 */
package com.evvivio.android.ui.pages.login

import android.util.Patterns
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbCheckbox
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbLabel
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberCountdown
import com.evvivio.android.ui.design.rememberHbToast
import com.evvivio.android.ui.screens.login.LoginState
import com.evvivio.android.ui.screens.login.LoginViewModel
import com.evvivio.android.ui.screens.login.RegisterState
import com.evvivio.android.ui.screens.login.RegisterViewModel
import com.evvivio.android.ui.screens.login.ResetPasswordState
import com.evvivio.android.ui.screens.login.ResetPasswordViewModel
import kotlinx.coroutines.flow.FlowCollector

/**
 * Selects which form the page shows; Reset also hides the login/register segmented switch.
 */
private enum class HbAuthTab { Login, Register, Reset }

/**
 * Wires three view models into one page and owns the current tab; the default parameters obtain
 * the view models through hiltViewModel, and callers can pass their own instead.
 */
@Composable
fun HbLoginPage(
    onAuthenticated: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    loginViewModel: LoginViewModel = hiltViewModel(),
    registerViewModel: RegisterViewModel = hiltViewModel(),
    resetViewModel: ResetPasswordViewModel = hiltViewModel(),
) {
    // One toast instance serves the reset-success message and every form's onNotify; its host is
    // drawn last so it overlays the form.
    val toast = rememberHbToast()
    // Held with remember rather than rememberSaveable, so the selected tab is kept across
    // recompositions but not across activity recreation.
    var tab by remember { mutableStateOf(HbAuthTab.Login) }

    // 登录 VM 状态
    val loginState by loginViewModel.loginState.collectAsStateWithLifecycle()
    val loginLoading by loginViewModel.isLoading.collectAsStateWithLifecycle()
    val loginError by loginViewModel.errorMessage.collectAsStateWithLifecycle()

    // 注册 VM 状态
    val registerState by registerViewModel.registerState.collectAsStateWithLifecycle()
    val registerLoading by registerViewModel.isLoading.collectAsStateWithLifecycle()
    val registerError by registerViewModel.errorMessage.collectAsStateWithLifecycle()
    val registerSending by registerViewModel.isSendingCode.collectAsStateWithLifecycle()
    // 验证码已发送 → 把倒计时重启(tick 变化)
    val codeSentTick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so collection starts once and lasts as long as this page stays composed. Each
    // emission bumps the tick, so repeated sends still produce a new key value even though the
    // event carries nothing. Example: the first send moves 0→1 and a resend moves 1→2.
    LaunchedEffect(Unit) { registerViewModel.codeSent.collect(CodeSentTickCollector(codeSentTick)) }

    // 重置密码 VM 状态
    val resetSending by resetViewModel.isSendingCode.collectAsStateWithLifecycle()
    // Separate tick for the reset flow, so a register send never restarts the reset countdown and
    // the reverse.
    val resetTick = remember { mutableIntStateOf(0) }
    LaunchedEffect(Unit) { resetViewModel.codeSent.collect(ResetCodeSentTickCollector(resetTick)) }
    val resetState by resetViewModel.resetState.collectAsStateWithLifecycle()
    val resetLoading by resetViewModel.isLoading.collectAsStateWithLifecycle()
    val resetError by resetViewModel.errorMessage.collectAsStateWithLifecycle()

    // 登录成功 → 进主页
    LaunchedEffect(loginState) {
        // The effect reruns whenever the collected state object changes; only Success navigates,
        // and loading, idle or error states do nothing.
        if (loginState is LoginState.Success) onAuthenticated()
    }
    // 注册成功 → 进主页
    LaunchedEffect(registerState) {
        // Registration success takes the same path as login, with no extra step before
        // onAuthenticated.
        if (registerState is RegisterState.Success) onAuthenticated()
    }
    // 重置成功 → 提示并回登录页
    LaunchedEffect(resetState) {
        // On reset success, shows a toast, clears the reset error so it is not shown on a later
        // visit, and switches to the login tab. The effect fires again only when resetState
        // changes to a different value.
        if (resetState is ResetPasswordState.Success) {
            toast.show("密码已重置，请重新登录")
            resetViewModel.clearError()
            tab = HbAuthTab.Login
        }
    }

    // The outer Box lets the toast host at the bottom sit on top of the scrolling column.
    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
        ) {
            // —— 揭幕标头 ——
            Column(Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
                HbLabel("Evvivio")
                Spacer(Modifier.height(16.dp))
                Text("欢迎回来", color = Hb.colors.ink, style = Hb.type.display)
                Spacer(Modifier.height(10.dp))
                Text(
                    "把你订阅的内容，收进一个安静的阅读空间。",
                    color = Hb.colors.ink2,
                    style = Hb.type.meta.copy(fontSize = 13.5.sp, lineHeight = 22.sp),
                )
            }
            Box(Modifier.padding(horizontal = 20.dp)) { HbRule() }

            // —— 登录/注册切换:重置密码子页不显示 ——
            if (tab != HbAuthTab.Reset) {
                // The switch maps index 0 to Login and index 1 to Register; it is only composed
                // while the tab is not Reset, so the index never has to represent Reset.
                Box(Modifier.padding(horizontal = 20.dp).padding(top = 26.dp)) {
                    HbSeg(
                        options = listOf("登录", "注册"),
                        selected = if (tab == HbAuthTab.Login) 0 else 1,
                        onSelect = { tab = if (it == 0) HbAuthTab.Login else HbAuthTab.Register },
                    )
                }
            }

            // —— 各态表单 ——
            Spacer(Modifier.height(26.dp))
            // Only the branch for the current tab is composed, so a form's remembered field text
            // and errors are discarded when the user switches away and start empty when they
            // return.
            when (tab) {
                // Forgot-password clears the login error and any earlier reset error before
                // switching, so neither a stale login message nor an old reset message appears on
                // the reset form.
                HbAuthTab.Login -> HbLoginForm(
                    loading = loginLoading,
                    serverError = loginError,
                    onLogin = { e, p -> loginViewModel.loginWithEmail(e, p) },
                    onGuest = { loginViewModel.loginAsGuest() },
                    onForgot = {
                        loginViewModel.clearError()
                        resetViewModel.clearError()
                        tab = HbAuthTab.Reset
                    },
                    onOpenTerms = onOpenTerms,
                    onOpenPrivacy = onOpenPrivacy,
                )
                // Reading codeSentTick.intValue here makes the page recompose when the tick
                // changes, which hands the form a new key value for its LaunchedEffect.
                HbAuthTab.Register -> HbRegisterForm(
                    loading = registerLoading,
                    sendingCode = registerSending,
                    codeSentTick = codeSentTick.intValue,
                    serverError = registerError,
                    onSendCode = { e, p -> registerViewModel.sendVerificationCodeAndShowDialog(e, p) },
                    onNotify = { toast.show(it) },
                    onRegister = { registerViewModel.registerWithVerificationCode(it) },
                    onOpenTerms = onOpenTerms,
                    onOpenPrivacy = onOpenPrivacy,
                )
                // The reset form gets its own loading, sending and error flags; onBack clears the
                // reset error before returning to login.
                HbAuthTab.Reset -> HbResetForm(
                    loading = resetLoading,
                    sendingCode = resetSending,
                    codeSentTick = resetTick.intValue,
                    serverError = resetError,
                    onSendCode = { resetViewModel.sendResetEmail(it) },
                    onNotify = { toast.show(it) },
                    onReset = { e, p, c -> resetViewModel.resetPassword(e, p, p, c) },
                    onBack = { resetViewModel.clearError(); tab = HbAuthTab.Login },
                )
            }
            Spacer(Modifier.height(28.dp))
        }
        // Fills the whole Box so toasts can be placed anywhere over the page content.
        HbToastHost(toast, Modifier.fillMaxSize())
    }
}

// ============================================================
// 表单
// ============================================================

private val RegisterFieldGap = 24.dp

/**
 * Shared horizontal inset for all three forms, so they line up under the 20.dp header and switch.
 */
private val LoginPanelHorizontalPadding = 20.dp

// Field errors update live only after the first login attempt has set `touched`.
@Composable
fun HbLoginForm(
    loading: Boolean,
    serverError: String?,
    onLogin: (String, String) -> Unit,
    onGuest: () -> Unit,
    onForgot: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    val showPwdState = remember { mutableStateOf(false) }
    val showPwd by showPwdState
    var emailErr by remember { mutableStateOf<String?>(null) }
    var pwdErr by remember { mutableStateOf<String?>(null) }
    // touched stays false until the first press of the login button; until then typing never sets
    // or clears field errors.
    var touched by remember { mutableStateOf(false) }

    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = LoginPanelHorizontalPadding)) {
        // Once touched is true, each keystroke re-runs validation, so an error appears or
        // disappears as the user types instead of only on submit.
        HbField(
            label = "邮箱",
            value = email,
            onValueChange = { email = it; if (touched) emailErr = validateEmail(it) },
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(24.dp))
        // Masking follows showPwd, which EyeAffix flips through LoginShowPasswordToggle holding
        // the same state object.
        HbField(
            label = "密码",
            value = pwd,
            onValueChange = { pwd = it; if (touched) pwdErr = validatePassword(it) },
            placeholder = "请输入密码",
            error = pwdErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                EyeAffix(visible = showPwd, onToggle = LoginShowPasswordToggle(showPwdState))
            },
        )
        Spacer(Modifier.height(12.dp))
        // Arrangement.End pushes the quiet forgot-password button to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            HbBtn(text = "忘记密码", onClick = onForgot, variant = HbBtnVariant.Quiet)
        }

        // Renders nothing for null or blank messages, so the layout does not shift when there is
        // no server error.
        ServerError(serverError)

        Spacer(Modifier.height(12.dp))

        val handleLogin = {
            touched = true
            emailErr = validateEmail(email)
            pwdErr = validatePassword(pwd)
            if (emailErr == null && pwdErr == null) onLogin(email.trim(), pwd)
        }

        // While loading is true the button shows its loading state; the click handler itself does
        // not check loading.
        HbBtn(text = "登录", onClick = handleLogin, fullWidth = true, loading = loading)

        Spacer(Modifier.height(12.dp))
        // Guest entry skips all field validation and goes straight to the view model.
        HbBtn(text = "以游客身份浏览", onClick = onGuest, variant = HbBtnVariant.Line, fullWidth = true)

        Spacer(Modifier.height(16.dp))
        TermsNote(onOpenTerms, onOpenPrivacy)
    }
}

/* ----- Register (邮箱注册) ----- */

@Composable
fun HbRegisterForm(
    loading: Boolean,
    sendingCode: Boolean,
    codeSentTick: Int,
    serverError: String?,
    onSendCode: (email: String, password: String) -> Unit,
    onNotify: (String) -> Unit,
    onRegister: (code: String) -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    // The MutableState object itself is kept as well as the delegate, so RegisterSendCodeAction
    // can read the current email when clicked instead of a value captured at composition.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    var code by remember { mutableStateOf("") }
    val pwdState = remember { mutableStateOf("") }
    var pwd by pwdState
    var agree by remember { mutableStateOf(false) }
    val showPwdState = remember { mutableStateOf(false) }
    val showPwd by showPwdState

    // The error state object is passed to the send-code action so that action can show an email
    // error without a callback.
    val emailErrState = remember { mutableStateOf<String?>(null) }
    var emailErr by emailErrState
    var codeErr by remember { mutableStateOf<String?>(null) }
    var pwdErr by remember { mutableStateOf<String?>(null) }
    // A plain flag rather than a message, because the agreement error text is fixed.
    var agreeErr by remember { mutableStateOf(false) }

    // first: seconds remaining, second: starts the countdown
    val countdown = rememberCountdown()

    // The key is the tick from the page. A value of 0 means no code has been sent, so the initial
    // composition does nothing; each later change starts the countdown and shows the sent toast.
    LaunchedEffect(codeSentTick) {
        if (codeSentTick > 0) {
            countdown.second()
            onNotify("验证码已发送到您的邮箱")
        }
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(horizontal = LoginPanelHorizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Editing only clears the error; validation runs again on register or send-code clicks.
        HbField(
            value = email,
            onValueChange = {
                email = it
                emailErr = null
            },
            label = "邮箱",
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(RegisterFieldGap))
        HbField(
            value = pwd,
            onValueChange = {
                pwd = it
                pwdErr = null
            },
            label = "设置密码",
            placeholder = "至少 6 位",
            error = pwdErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
            trailing = {
                EyeAffix(showPwd, RegisterShowPasswordToggle(showPwdState))
            },
        )
        Spacer(Modifier.height(RegisterFieldGap))
        // Keeps digits only and caps the result at six characters. Example: pasting "12a3456789"
        // leaves "123456".
        HbField(
            value = code,
            onValueChange = {
                code = it.filter { c -> c.isDigit() }.take(6)
                codeErr = null
            },
            label = "邮箱验证码",
            placeholder = "6 位数字",
            error = codeErr,
            hint = "验证码 10 分钟内有效",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailing = {
                val t = countdown.first
                val text = when {
                    // Sending takes priority over the countdown in the label. The text is
                    // clickable only when the countdown is 0 and no send is in progress, and it
                    // uses the accent color in that same case.
                    sendingCode -> "发送中…"
                    // Example: 42 seconds remaining shows "42s".
                    t > 0 -> "${t}s"
                    else -> "获取验证码"
                }
                val active = t == 0 && !sendingCode
                Text(
                    text = text,
                    modifier = Modifier
                        .clickable(
                            enabled = active,
                            indication = null,
                            interactionSource = remember { MutableInteractionSource() },
                            onClick = RegisterSendCodeAction(onNotify, onSendCode, emailState, emailErrState, pwdState),
                        )
                        .padding(6.dp),
                    style = Hb.type.meta.copy(fontSize = 12.5.sp),
                    color = if (t <= 0 && !sendingCode) Hb.colors.accent else Hb.colors.ink3,
                )
            },
        )
        Spacer(Modifier.height(RegisterFieldGap))
        HbRule()
        Spacer(Modifier.height(RegisterFieldGap))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Ticking or unticking the box clears the agreement error right away.
            HbCheckbox(
                checked = agree,
                onChange = {
                    agree = it
                    agreeErr = false
                },
            )
            Spacer(Modifier.width(10.dp))
            Column {
                Text("我已阅读并同意", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                Spacer(Modifier.height(4.dp))
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    LinkText("用户协议", onOpenTerms)
                    Text("、", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                    LinkText("隐私政策", onOpenPrivacy)
                    Text(" 与《儿童个人信息保护规则》", style = Hb.type.meta.copy(fontSize = 12.sp), color = Hb.colors.ink3)
                }
            }
        }
        // Set only by the register button's click handler, to !agree.
        if (agreeErr) {
            Spacer(Modifier.height(8.dp))
            Text(
                "请先阅读并同意协议",
                style = Hb.type.fieldError,
                color = Hb.colors.accent,
                modifier = Modifier.padding(start = 26.dp),
            )
        }
        ServerError(serverError)
        Spacer(Modifier.height(14.dp))
        // The button is enabled only while agree is true. The click sets every field error and
        // calls onRegister only when all checks pass. Only the code is passed; email and password
        // were handed over earlier through onSendCode.
        HbBtn(
            text = "注册并开始阅读",
            loading = loading,
            fullWidth = true,
            enabled = agree,
            onClick = {
                emailErr = validateEmail(email)
                pwdErr = validatePassword(pwd)
                codeErr = if (code.length != 6) "请输入 6 位验证码" else null
                agreeErr = !agree
                if (emailErr == null && pwdErr == null &&
                    codeErr == null && agree
                ) {
                    // Example: email valid, password "abcdef" and code "123456" with the box
                    // ticked → onRegister("123456").
                    onRegister(code)
                }
            },
        )
    }
}

// ── 找回密码表单 ──────────────────────────────────────────────────────────────

@Composable
fun HbResetForm(
    loading: Boolean,
    sendingCode: Boolean,
    codeSentTick: Int,
    serverError: String?,
    onSendCode: (String) -> Unit,
    onNotify: (String) -> Unit,
    onReset: (email: String, password: String, code: String) -> Unit,
    onBack: () -> Unit,
) {
    // As in the register form, the email and error state objects are kept so ResetSendCodeAction
    // can read and write them at click time.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }

    val emailErrState = remember { mutableStateOf<String?>(null) }
    var emailErr by emailErrState
    var codeErr by remember { mutableStateOf<String?>(null) }
    var passwordErr by remember { mutableStateOf<String?>(null) }

    // The value is destructured into two parts: the first is read as seconds remaining, and the
    // second is called to start the countdown.
    val (countdown, startCountdown) = rememberCountdown()

    // Same tick pattern as registration: 0 is ignored, and each increment restarts the countdown
    // and shows the toast.
    LaunchedEffect(codeSentTick) {
        if (codeSentTick > 0) {
            startCountdown()
            onNotify("验证码已发送到您的邮箱")
        }
    }

    // Rebuilt on each recomposition, but it holds the same remembered state objects, so it always
    // sees the latest email.
    val sendCodeAction = ResetSendCodeAction(onSendCode, emailState, emailErrState)

    // Sets all three errors first, so every invalid field shows its message at once, then stops if
    // any is set. On success it passes the trimmed email and the password and code as entered.
    fun handleReset() {
        emailErr = validateEmail(email)
        passwordErr = validatePassword(password)
        codeErr = if (code.length != 6) "请输入 6 位验证码" else null
        if (emailErr != null || passwordErr != null || codeErr != null) return
        onReset(email.trim(), password, code)
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = LoginPanelHorizontalPadding)) {
        // No ripple indication; tapping anywhere on the arrow-and-label row goes back.
        Row(
            Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onBack,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Default.KeyboardArrowLeft, null, Modifier.size(17.dp), tint = Hb.colors.ink2)
            Text("返回登录", style = Hb.type.meta.copy(fontSize = 13.sp), color = Hb.colors.ink2)
        }
        Spacer(Modifier.height(24.dp))
        Text("找回密码", style = Hb.type.headline, color = Hb.colors.ink)
        Spacer(Modifier.height(24.dp))

        HbField(
            value = email,
            onValueChange = { email = it; emailErr = null },
            label = "注册邮箱",
            placeholder = "you@example.com",
            error = emailErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
        )
        Spacer(Modifier.height(24.dp))

        // The same digit filter and six-character cap as the register code field.
        HbField(
            value = code,
            onValueChange = {
                code = it.filter(Char::isDigit).take(6)
                codeErr = null
            },
            label = "邮箱验证码",
            placeholder = "6 位数字",
            error = codeErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            trailing = {
                val label = when {
                    // Clickable only when countdown is exactly 0 and no send is in progress;
                    // otherwise the label is greyed out with ink3.
                    sendingCode -> "发送中…"
                    countdown > 0 -> "${countdown}s"
                    else -> "获取验证码"
                }
                Text(
                    label,
                    style = Hb.type.meta.copy(fontSize = 12.5.sp),
                    color = if (countdown > 0 || sendingCode) Hb.colors.ink3 else Hb.colors.accent,
                    modifier = Modifier
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            enabled = countdown == 0 && !sendingCode,
                            onClick = sendCodeAction,
                        )
                        .padding(horizontal = 6.dp, vertical = 6.dp),
                )
            },
        )
        Spacer(Modifier.height(24.dp))

        // Always masked; this form has no visibility toggle.
        HbField(
            value = password,
            onValueChange = { password = it; passwordErr = null },
            label = "新密码",
            placeholder = "至少 6 位",
            error = passwordErr,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            visualTransformation = PasswordVisualTransformation(),
        )
        ServerError(serverError)
        Spacer(Modifier.height(24.dp))

        // Disabled while a reset request is loading, which blocks a second submit.
        HbBtn(
            text = "重置密码",
            onClick = ::handleReset,
            fullWidth = true,
            enabled = !loading,
        )
    }
}

/** 切换密码可见性的眼睛图标（无点击水波纹）。 */
@Composable
private fun EyeAffix(visible: Boolean, onToggle: () -> Unit) {
    // The 34.dp box with 8.dp padding on each side leaves a glyph of 34 − 16 = 18.dp, while the
    // whole 34.dp area stays tappable. The icon shows VisibilityOff while the password is visible.
    Icon(
        imageVector = if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
        contentDescription = "显示或隐藏密码",
        tint = Hb.colors.ink3,
        modifier = Modifier
            .size(34.dp)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onToggle)
            .padding(8.dp),
    )
}

/** 可点击的链接文字。 */
@Composable
private fun LinkText(text: String, onClick: () -> Unit) {
    // Clicks have no indication, matching the other tappable text on this page.
    Text(
        text = text,
        color = Hb.colors.ink2,
        style = Hb.type.meta.copy(fontSize = 12.sp),
        modifier = Modifier.clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick),
    )
}

/** 协议条：用户协议与隐私政策链接。 */
@Composable
private fun TermsNote(onOpenTerms: () -> Unit, onOpenPrivacy: () -> Unit) {
    // Centred on one row, meant for the login form.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Center) {
        Text("登录即代表同意", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.5.sp))
        LinkText("用户协议", onOpenTerms)
        Text("与", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.5.sp))
        LinkText("隐私政策", onOpenPrivacy)
    }
}

// Shows the server's error message centered under the form; shows nothing when there is none.
@Composable
private fun ServerError(message: String?) {
    // Returns before the spacer as well, so an absent error adds no gap.
    if (message.isNullOrBlank()) return
    Spacer(Modifier.height(12.dp))
    Text(
        message,
        modifier = Modifier.fillMaxWidth(),
        color = Hb.colors.accent,
        style = Hb.type.meta.copy(fontSize = 12.5.sp),
        textAlign = TextAlign.Center
    )
}

internal fun validateEmail(value: String): String? = when {
    value.isBlank() -> "此项为必填项"
    !Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches() -> "请输入有效的邮箱地址"
    else -> null
}

/**
 * Length counts the untrimmed text. Examples: five spaces gives the required message, "abc" gives
 * the too-short message, and "abcdef" gives null.
 */
private fun validatePassword(value: String): String? = when {
    value.isBlank() -> "此项为必填项"
    value.length < 6 -> "密码至少 6 位"
    else -> null
}

/** 每收到一次验证码发送成功事件，递增 tick。 */
private class CodeSentTickCollector(
    private val codeSentTick: MutableIntState,
) : FlowCollector<Unit> {
    /**
     * Runs in the page's LaunchedEffect coroutine and writes state that the page reads during
     * composition.
     */
    override suspend fun emit(value: Unit) {
        codeSentTick.intValue = codeSentTick.intValue + 1
    }
}

/** 找回密码流程：每收到一次验证码发送成功事件，递增 tick。 */
private class ResetCodeSentTickCollector(
    private val resetCodeSentTick: MutableIntState,
) : FlowCollector<Unit> {
    /**
     * Same counter as CodeSentTickCollector, but writing the reset flow's separate tick.
     */
    override suspend fun emit(value: Unit) {
        resetCodeSentTick.intValue = resetCodeSentTick.intValue + 1
    }
}

/** 登录表单：切换密码可见性。 */
private class LoginShowPasswordToggle(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Reads the state at call time, so repeated taps alternate between shown and hidden.
     */
    override fun invoke() {
        showPwd.value = !showPwd.value
    }
}

/** 注册表单：切换密码可见性。 */
private class RegisterShowPasswordToggle(
    private val showPwd: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showPwd.value = !showPwd.value
    }
}

/** 注册页：邮箱格式[validateEmail] → 密码非空 → 调用 onSendCode。 */
private class RegisterSendCodeAction(
    private val onNotify: (String) -> Unit,
    private val onSendCode: (String, String) -> Unit,
    private val email: MutableState<String>,
    private val emailErr: MutableState<String?>,
    private val pwd: MutableState<String>,
) : () -> Unit {
    /**
     * Checks run in order: the email format check first, which sets the field error and stops;
     * then a non-empty password check, which toasts and stops. Only the emptiness of the password
     * is checked here, so "abc" passes even though registration would reject it. On success it
     * clears the email error and sends the trimmed email and the untrimmed password.
     */
    override fun invoke() {
        validateEmail(email.value)?.let {
            emailErr.value = it
            return
        }
        if (pwd.value.isEmpty()) {
            onNotify("请先填写密码，再获取验证码")
            return
        }
        emailErr.value = null
        onSendCode(email.value.trim(), pwd.value)
    }
}

/** 找回密码页：邮箱格式校验；本步仅校验邮箱。 */
private class ResetSendCodeAction(
    private val onSendCode: (String) -> Unit,
    private val email: MutableState<String>,
    private val emailErr: MutableState<String?>,
) : () -> Unit {
    /**
     * Only the email is checked before sending. On failure it writes the message into the field's
     * error state; otherwise it passes the trimmed email to onSendCode.
     */
    override fun invoke() {
        validateEmail(email.value)?.let {
            emailErr.value = it
            return
        }
        onSendCode(email.value.trim())
    }
}
