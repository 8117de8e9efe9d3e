package com.evvivio.android.ui.pages.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbButton
import com.evvivio.android.ui.design.HbLabel
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg
import com.evvivio.android.ui.design.HbTextField
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import com.evvivio.android.ui.screens.login.LoginState
import com.evvivio.android.ui.screens.login.LoginViewModel
import com.evvivio.android.ui.screens.login.RegisterState
import com.evvivio.android.ui.screens.login.RegisterViewModel
import com.evvivio.android.ui.screens.login.ResetPasswordState
import com.evvivio.android.ui.screens.login.ResetPasswordViewModel

@Composable
fun HbLoginPage(
    onAuthenticated: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
    loginViewModel: LoginViewModel = hiltViewModel(),
    registerViewModel: RegisterViewModel = hiltViewModel(),
    resetViewModel: ResetPasswordViewModel = hiltViewModel(),
) {
    val toast = rememberHbToast()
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
    var codeSentTick by remember { mutableIntStateOf(0) }
    // The tick is a counter, not a flag, so every emission yields a new value and restarts the
    // countdown, even for repeated sends. Collection is keyed on Unit, so it runs for the whole
    // page, and a send that completes after switching tabs still bumps the tick.
    LaunchedEffect(Unit) { registerViewModel.codeSent.collect { codeSentTick++ } }

    // 重置密码 VM 状态
    val resetSending by resetViewModel.isSendingCode.collectAsStateWithLifecycle()
    var resetTick by remember { mutableIntStateOf(0) }
    // Same counter scheme as the register tick: each codeSent emission increments resetTick, which
    // restarts the reset form's countdown.
    LaunchedEffect(Unit) { resetViewModel.codeSent.collect { resetTick++ } }
    val resetState by resetViewModel.resetState.collectAsStateWithLifecycle()
    val resetLoading by resetViewModel.isLoading.collectAsStateWithLifecycle()
    val resetError by resetViewModel.errorMessage.collectAsStateWithLifecycle()

    // 登录成功 → 进主页
    LaunchedEffect(loginState) {
        if (loginState is LoginState.Success) onAuthenticated()
    }
    // 注册成功 → 进主页
    LaunchedEffect(registerState) {
        if (registerState is RegisterState.Success) onAuthenticated()
    }
    // 重置成功 → 提示并回登录页
    LaunchedEffect(resetState) {
        // The toast is shown before the tab flips. Clearing the error first keeps a stale reset
        // message from showing the next time the reset form opens.
        if (resetState is ResetPasswordState.Success) {
            toast.show("密码已重置，请重新登录")
            resetViewModel.clearError()
            tab = HbAuthTab.Login
        }
    }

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
            // Each form keeps its fields in remember inside its own branch. Switching tabs drops
            // that branch from composition, so the typed values are lost when the user comes back.
            when (tab) {
                HbAuthTab.Login -> HbLoginForm(
                    loading = loginLoading,
                    errorMessage = loginError,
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
                HbAuthTab.Register -> HbRegisterForm(
                    loading = registerLoading,
                    sending = registerSending,
                    countdownTick = codeSentTick,
                    errorMessage = registerError,
                    onSendCode = { e, p -> registerViewModel.sendVerificationCodeAndShowDialog(e, p) },
                    onError = { toast.show(it) },
                    onRegister = { registerViewModel.registerWithVerificationCode(it) },
                    onOpenTerms = onOpenTerms,
                    onOpenPrivacy = onOpenPrivacy,
                )
                HbAuthTab.Reset -> HbResetForm(
                    loading = resetLoading,
                    sending = resetSending,
                    countdownTick = resetTick,
                    errorMessage = resetError,
                    onSend = { resetViewModel.sendResetEmail(it) },
                    onError = { toast.show(it) },
                    onReset = { e, p, c -> resetViewModel.resetPassword(e, p, p, c) },
                    onBack = { resetViewModel.clearError(); tab = HbAuthTab.Login },
                )
            }
            Spacer(Modifier.height(28.dp))
        }
        // The host is placed after the scrolling column in the Box, so it draws above the forms
        // and stays put while they scroll.
        HbToastHost(toast, Modifier.fillMaxSize())
    }
}

// ============================================================
// 表单
// ============================================================

@Composable
fun HbLoginForm(
    loading: Boolean,
    errorMessage: String?,
    onLogin: (String, String) -> Unit,
    onGuest: () -> Unit,
    onForgot: () -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 20.dp)) {
        HbTextField(email, { email = it }, placeholder = "邮箱", leadingGlyph = "@",
            keyboardType = KeyboardType.Email, helperText = "用来恢复密码，也是你的账号")
        Spacer(Modifier.height(14.dp))
        HbTextField(password, { password = it }, placeholder = "密码", isPassword = true, leadingGlyph = "#")
        HbErrorLabel(errorMessage)
        Spacer(Modifier.height(16.dp))
        // Only blankness is checked before login. Any other validation and its errors come back
        // through errorMessage.
        HbButton("登录", { onLogin(email, password) }, loading = loading, enabled = email.isNotBlank() && password.isNotBlank())
        Spacer(Modifier.height(22.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { HbButton("忘记密码?", onForgot, variant = HbBtnVariant.Ghost, compact = true) }
        Spacer(Modifier.height(24.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { HbRule() }
            Text(" 以访客进入 ", color = Hb.colors.ink3, modifier = Modifier.padding(horizontal = 12.dp),
                style = Hb.type.meta.copy(fontFamily = Hb.type.label.fontFamily, fontSize = 11.sp, letterSpacing = 1.sp))
            Box(Modifier.weight(1f)) { HbRule() }
        }
        Spacer(Modifier.height(16.dp))
        HbButton("以访客进入", onGuest, variant = HbBtnVariant.Ghost)
    }
}

@Composable
fun HbRegisterForm(
    loading: Boolean,
    sending: Boolean,
    countdownTick: Int,
    errorMessage: String?,
    onSendCode: (String, String) -> Unit,
    onError: (String) -> Unit,
    onRegister: (String) -> Unit,
    onOpenTerms: () -> Unit,
    onOpenPrivacy: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var agreed by remember { mutableStateOf(false) }
    Column(Modifier.padding(horizontal = 20.dp)) {
        HbTextField(email, { email = it }, placeholder = "邮箱", leadingGlyph = "@", keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(14.dp))
        // This form only checks that the password isn't blank. The length and character rule is
        // shown as helper text.
        HbTextField(password, { password = it }, placeholder = "密码(至少8位)", isPassword = true, leadingGlyph = "#",
            helperText = "8-16位，需包含字母和数字")
        Spacer(Modifier.height(14.dp))
        HbTextField(code, { code = it }, placeholder = "验证码", leadingGlyph = "*", keyboardType = KeyboardType.Number)
        Spacer(Modifier.height(10.dp))
        // canSend gates both the send action and the register button, so a code can only be
        // requested once email and password are filled.
        val canSend = email.isNotBlank() && password.isNotBlank()
        HbCodeCountdown(sending, countdownTick, enabled = canSend,
            onSend = { if (canSend) onSendCode(email, password) else onError("请输入邮箱和密码") })
        HbErrorLabel(errorMessage)
        Spacer(Modifier.height(12.dp))
        AgreeRow(agreed, { agreed = it }, onOpenTerms, onOpenPrivacy)
        Spacer(Modifier.height(20.dp))
        HbButton("注册", {
            when {
                !agreed -> onError("请先同意用户协议与隐私政策")
                code.isBlank() -> onError("请输入验证码")
                else -> onRegister(code)
            }
        }, loading = loading, enabled = canSend && agreed)
    }
}

@Composable
fun HbResetForm(
    loading: Boolean,
    sending: Boolean,
    countdownTick: Int,
    errorMessage: String?,
    onSend: (String) -> Unit,
    onError: (String) -> Unit,
    onReset: (String, String, String) -> Unit,
    onBack: () -> Unit,
) {
    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    Column(Modifier.padding(horizontal = 20.dp).padding(top = 26.dp)) {
        HbTextField(email, { email = it }, placeholder = "邮箱", leadingGlyph = "@", keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(14.dp))
        HbTextField(code, { code = it }, placeholder = "验证码", leadingGlyph = "*", keyboardType = KeyboardType.Number)
        Spacer(Modifier.height(10.dp))
        // Reset needs only the email to request a code. The password is entered later, together
        // with the code.
        HbCodeCountdown(sending, countdownTick, enabled = email.isNotBlank(),
            onSend = { if (email.isNotBlank()) onSend(email) else onError("请输入邮箱") })
        Spacer(Modifier.height(14.dp))
        HbTextField(password, { password = it }, placeholder = "新密码(至少8位)", isPassword = true, leadingGlyph = "#",
            helperText = "8-16位，需包含字母和数字")
        HbErrorLabel(errorMessage)
        Spacer(Modifier.height(20.dp))
        HbButton("重置密码", {
            when {
                code.isBlank() -> onError("请输入验证码")
                password.isBlank() -> onError("请输入新密码")
                else -> onReset(email, password, code)
            }
        }, loading = loading, enabled = email.isNotBlank() && code.isNotBlank() && password.isNotBlank())
        Spacer(Modifier.height(18.dp))
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) { HbButton("返回登录", onBack, variant = HbBtnVariant.Ghost, compact = true) }
    }
}
