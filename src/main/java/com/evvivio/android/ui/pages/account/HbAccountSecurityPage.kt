/*
 * Renders the account-and-security screen and connects it to HbAccountSecurityViewModel. The user
 * arrives as LiveData, the sending and busy flags as StateFlows, and one-shot events (code sent,
 * messages, bound, deactivated) as flows collected in LaunchedEffect blocks. Form text, inline
 * errors and the dialog flag live in remembered local state, and each request runs only after
 * local validation passes. Binding is meant to go sendBindCode then bindEmail with the six-digit
 * code, and deactivation runs only after the confirm dialog.
 */
package com.evvivio.android.ui.pages.account

import android.util.Patterns
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbConfirmDialog
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSectionHead
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberCountdown
import com.evvivio.android.ui.design.rememberHbToast

/** 账号与安全：绑定/更换邮箱（发验证码→绑定）+ 注销账户。 */
@Composable
fun HbAccountSecurityPage(
    onBack: () -> Unit,
    model: HbAccountSecurityViewModel = hiltViewModel(),
) {
    val ctx = LocalContext.current
    val toast = rememberHbToast()
    // observeAsState yields null until the LiveData delivers a value, so every use of user below
    // falls back to placeholder text.
    val user by model.user.observeAsState()
    // Drives the trailing "get code" label and disables its tap while a send request is in flight.
    val sendingCode by model.sendingCode.collectAsStateWithLifecycle()
    // Shared by the bind button and the deactivate button, so both show loading during either
    // request.
    val busy by model.busy.collectAsStateWithLifecycle()

    var email by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    var emailErr by remember { mutableStateOf<String?>(null) }
    var codeErr by remember { mutableStateOf<String?>(null) }
    var confirmDeactivate by remember { mutableStateOf(false) }
    val countdown = rememberCountdown()

    // 发码成功 → toast + 开始倒计时；其余提示走 message。
    var sentToast by remember { mutableIntStateOf(0) }
    // Each codeSent emission bumps a counter instead of acting directly, so the keyed effect below
    // restarts once per event.
    LaunchedEffect(Unit) { model.codeSent.collect { sentToast++ } }
    // Keying on the counter means a second successful send (value 2) relaunches this effect and
    // restarts the countdown; the initial value 0 is skipped by the guard.
    LaunchedEffect(sentToast) {
        if (sentToast > 0) {
            countdown.second()
            toast.show("验证码已发送，请查收邮箱")
        }
    }
    // Every other ViewModel message is shown in the same in-page toast host.
    LaunchedEffect(Unit) { model.message.collect { toast.show(it) } }
    // 绑定成功 → 清空表单。
    LaunchedEffect(Unit) {
        model.bound.collect {
            email = ""
            code = ""
        }
    }
    // 注销成功 → 提示，回到登录页。
    LaunchedEffect(Unit) {
        // The ViewModel's emitted value is passed unchanged to LoginRedirectCollector after the
        // system toast, which is used here because it is not tied to this page's toast host.
        model.deactivated.collect {
            Toast.makeText(ctx, "账户已注销", Toast.LENGTH_LONG).show()
            LoginRedirectCollector(ctx).emit(it)
        }
    }

    // A null or blank stored email both become null here, which switches the section title, field
    // label and button text to the first-time binding wording.
    val currentEmail = user?.email?.takeIf { !it.isNullOrBlank() }

    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            HbAppBar(
                divider = true,
                leading = {
                    HbIconBtn(
                        Icons.Default.ArrowBack,
                        "返回",
                        onClick = { onBack() },
                    )
                },
                title = { Text("账号与安全") },
            )
            HbSectionHead("01", "当前账号")
            Column(Modifier.padding(horizontal = 20.dp)) {
                // A blank username counts as unset, just like a null user or username.
                AccountRow("用户名", user?.username?.takeIf { it.isNotBlank() } ?: "未设置")
                AccountRow("邮箱", currentEmail ?: "未绑定")
                AccountRow("身份", roleLabel(user?.role))
            }

            HbSectionHead("02", if (currentEmail == null) "绑定邮箱" else "更换邮箱", Modifier.padding(top = 26.dp))
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(
                    "绑定邮箱之后可以用邮箱登录，忘记密码时也能自己找回。游客身份同样可以绑定。",
                    color = Hb.colors.ink3,
                    style = Hb.type.meta.copy(fontSize = 12.5.sp, lineHeight = 20.sp),
                )
                Spacer(Modifier.height(18.dp))
                // Editing the address clears its inline error at once, so a stale error never
                // stays beside new input.
                HbField(
                    value = email,
                    onValueChange = {
                        email = it
                        emailErr = null
                    },
                    placeholder = "you@example.com",
                    label = if (currentEmail == null) "邮箱" else "新邮箱",
                    error = emailErr,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                )
                Spacer(Modifier.height(22.dp))
                // Input is sanitised on every change: pasting "12a34 5678" keeps only digits and
                // the first six, giving "123456".
                HbField(
                    value = code,
                    onValueChange = {
                        code = it.filter(Char::isDigit).take(6)
                        codeErr = null
                    },
                    placeholder = "6 位数字",
                    label = "邮箱验证码",
                    error = codeErr,
                    hint = "验证码 10 分钟内有效",
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailing = {
                        val cd = countdown.first
                        Text(
                            text = if (sendingCode) "发送中…" else if (cd > 0) "${cd}s" else "获取验证码",
                            color = if (cd > 0 || sendingCode) Hb.colors.ink3 else Hb.colors.accent,
                            style = Hb.type.meta.copy(fontSize = 12.5.sp),
                            modifier = Modifier
                                .clickable(
                                    interactionSource = remember { MutableInteractionSource() },
                                    indication = null,
                                    enabled = cd == 0 && !sendingCode,
                                ) {
                                    // Validation runs before any request and stores its result, so
                                    // an invalid address shows its error inline and never reaches
                                    // sendBindCode.
                                    emailErr = validateEmail(email)
                                    if (emailErr == null) model.sendBindCode(email)
                                }
                                .padding(horizontal = 6.dp, vertical = 6.dp),
                        )
                    },
                )
                Spacer(Modifier.height(22.dp))
                // Both checks run before either result is tested, so an empty address and a short
                // code show their errors together in one tap.
                HbBtn(
                    text = if (currentEmail == null) "绑定邮箱" else "更换邮箱",
                    fullWidth = true,
                    loading = busy,
                    onClick = {
                        emailErr = validateEmail(email)
                        codeErr = if (code.length != 6) "请输入 6 位验证码" else null
                        if (emailErr == null && codeErr == null) model.bindEmail(email, code)
                    },
                )
            }

            HbSectionHead("03", "危险操作", Modifier.padding(top = 26.dp))
            Column(Modifier.padding(horizontal = 20.dp)) {
                Text(
                    "注销后，云端的阅读记录、收藏与 AI 额度都会被清除，且无法恢复。",
                    color = Hb.colors.ink3,
                    style = Hb.type.meta.copy(fontSize = 12.5.sp, lineHeight = 20.sp),
                )
                Spacer(Modifier.height(16.dp))
                // This button only opens the confirmation dialog; nothing is sent until the user
                // confirms.
                HbBtn(
                    text = "注销账户",
                    variant = HbBtnVariant.Danger,
                    fullWidth = true,
                    loading = busy,
                    onClick = { confirmDeactivate = true },
                )
            }
            Spacer(Modifier.height(40.dp))
        }
        // Placed after the scrolling column inside the Box, so toasts draw above the page content.
        HbToastHost(toast, Modifier.fillMaxSize())
    }

    // The flag is cleared before deactivate is called, so the dialog closes at once and a second
    // confirm tap cannot fire during the same open.
    HbConfirmDialog(
        open = confirmDeactivate,
        message = "注销会立即删除账号，云端阅读记录与 AI 额度一并清除，且无法恢复。",
        confirmText = "确认注销",
        danger = true,
        onConfirm = {
            confirmDeactivate = false
            model.deactivate()
        },
        onDismiss = { confirmDeactivate = false },
    )
}

/**
 * Label on the left, value pushed to the right edge by the weighted spacer, and a divider rule
 * under each row.
 */
@Composable
private fun AccountRow(label: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 13.sp))
        Spacer(Modifier.weight(1f))
        Text(value, color = Hb.colors.ink, style = Hb.type.meta.copy(fontSize = 13.sp))
    }
    HbRule()
}

/**
 * Matching is case-insensitive, so "GUEST" maps to the guest label; an unknown non-blank role such
 * as "admin" is shown raw, and null or blank shows a dash.
 */
private fun roleLabel(role: String?): String = when (role?.lowercase()) {
    "member" -> "会员"
    "user" -> "注册用户"
    "guest" -> "游客"
    else -> role?.takeIf { it.isNotBlank() } ?: "—"
}

/** 非空 + 邮箱格式；返回错误文案或 null。 */
internal fun validateEmail(value: String): String? = when {
    // The blank check uses the raw value, so input made only of spaces reports the required-field
    // error, not the format error.
    value.isBlank() -> "此项为必填项"
    // The format check trims first, so surrounding spaces alone do not make an address invalid.
    !Patterns.EMAIL_ADDRESS.matcher(value.trim()).matches() -> "请输入有效的邮箱地址"
    else -> null
}
