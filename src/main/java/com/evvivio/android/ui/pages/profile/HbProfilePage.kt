/*
 * Renders the signed-in user's profile screen from four LiveData streams on HbProfileViewModel:
 * auth, profile, stats and favorites. Name, signature and avatar are taken from the profile first
 * and from auth as the fallback, and the screen shows them with reading counts, membership state
 * and navigation rows. Each resume triggers refreshProfile(). Three flows are collected for the
 * life of the composition: messages become toasts, and both loggedOut and deactivated relaunch the
 * app in a cleared task. Logout and deactivation run only after the user confirms in a dialog,
 * which is driven by two remembered boolean flags.
 */
package com.evvivio.android.ui.pages.profile

import android.content.Intent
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.navigation.NavController
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAvatar
import com.evvivio.android.ui.design.HbBadge
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbConfirmDialog
import com.evvivio.android.ui.design.HbFigure
import com.evvivio.android.ui.design.HbFonts
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSectionHead
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import com.evvivio.android.util.resolveImageUrl
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared formatter for expiry dates, used only by formatExpiry. The default Locale, and
 * SimpleDateFormat's default time zone, are fixed when this top-level value is first initialized.
 */
private val EXPIRY_FMT = SimpleDateFormat("yyyy 年 M 月 d 日", Locale.getDefault())

/** 档案页：档案区、阅读统计三列、AI 额度，账户/应用分组，底部退出登录与注销账户。 */
@Composable
fun HbProfilePage(navController: NavController, viewModel: HbProfileViewModel = hiltViewModel()) {
    val c = Hb.colors
    val ctx = LocalContext.current
    val toast = rememberHbToast()
    // Without an initial value, observeAsState yields null until the LiveData emits, so auth,
    // profile and stats must be null-checked below.
    val auth by viewModel.auth.observeAsState()
    val profile by viewModel.profile.observeAsState()
    val stats by viewModel.stats.observeAsState()
    // Favorites starts as an empty list, so the favorites count shows "0" before the first
    // emission instead of needing a null check.
    val favorites by viewModel.favorites.observeAsState(initial = emptyList())

    // These flags control the two HbConfirmDialogs at the bottom. The buttons only set them to
    // true; the dialog callbacks reset them.
    var confirmLogout by remember { mutableStateOf(false) }
    var confirmDeactivate by remember { mutableStateOf(false) }

    val versionName = remember {
        // getPackageInfo can throw if the package is not found, and runCatching turns that into
        // null. A null versionName also falls back to "1.0". remember computes this once per
        // composition.
        runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull() ?: "1.0"
    }

    // 每次回到前台刷新资料。
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { viewModel.refreshProfile() }
    // LaunchedEffect(Unit) starts one collector when the page enters composition and cancels it
    // when the page leaves, so each message is shown as a toast only while this page is on screen.
    LaunchedEffect(Unit) { viewModel.message.collect { toast.show(it) } }
    // 退出或注销后清空任务栈，回到应用启动页。
    LaunchedEffect(Unit) {
        viewModel.loggedOut.collect {
            // If getLaunchIntentForPackage returns null, nothing is started. Otherwise NEW_TASK
            // together with CLEAR_TASK removes every existing activity in the task, so Back cannot
            // return to the signed-in screens.
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { intent ->
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }
    LaunchedEffect(Unit) {
        // A separate collector with the same relaunch behaviour as loggedOut, so both
        // account-ending paths end on the launch screen.
        viewModel.deactivated.collect {
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let { intent ->
                ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
            }
        }
    }

    // Copies of the delegated state values into local vals let the null-safe chains below read one
    // consistent snapshot per recomposition.
    val auth0 = auth
    val prof = profile
    // A blank name falls through to the next source. For example, a profile username of "" with an
    // auth username of "lin" gives "lin"; if both are null or blank, the placeholder is used.
    val username = prof?.username?.takeIf { it.isNotBlank() }
        ?: auth0?.username?.takeIf { it.isNotBlank() } ?: "未登录用户"
    // Blank signatures fall through in the same way, but no default is supplied, so userSig may be
    // null. The avatar falls back only on null, not on a blank string.
    val userSig = prof?.signature?.takeIf { it.isNotBlank() } ?: auth0?.signature?.takeIf { it.isNotBlank() }
    val avatar = prof?.avatarUrl ?: auth0?.avatarUrl
    // The user counts as a member only when auth is present and isMember is exactly true; null
    // auth means non-member.
    val isMember = auth0?.isMember == true
    // A missing expiry time becomes 0, which formatExpiry maps to null, so the signature is shown
    // instead.
    val expiry = formatExpiry(auth0?.memberExpireTime ?: 0L)

    // 有到期时间时显示到期日，否则显示个性签名。
    val subPrimary = if (expiry != null) "$expiry 到期" else userSig

    // Missing stats display as "0" rather than an empty figure.
    val weekly = stats?.weeklyCount?.toString() ?: "0"
    val totalCount = stats?.totalCount?.toString() ?: "0"
    val favCount = favorites.size.toString()

    // The Box stacks the toast host over the whole page content; the paper background fills the
    // screen behind both.
    Box(Modifier.fillMaxSize().background(c.paper)) {
        Column(Modifier.fillMaxSize()) {
            HbAppBar(
                divider = true,
                trailing = {
                    HbIconBtn(icon = Icons.Default.Settings, contentDescription = "设置") {
                        navController.navigate("settings")
                    }
                },
            )

            // Only the content below the app bar scrolls; the bar stays fixed because it sits
            // outside this Column.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                // —— Profile 档案区 ——
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 24.dp, bottom = 22.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(15.dp),
                ) {
                    HbAvatar(
                        imageUrl = resolveImageUrl(avatar),
                        fallbackGlyph = username.firstOrNull()?.toString() ?: "·",
                        size = 56.dp,
                        serif = true,
                    )
                    Column(Modifier.weight(1f)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(9.dp)) {
                            Text(username, style = Hb.type.bylineName, color = c.ink, maxLines = 1)
                            // The badge depends only on auth.isMember; profile data never changes
                            // it.
                            HbBadge(text = if (isMember) "会员" else "免费用户", gold = false)
                        }
                        Spacer(Modifier.height(7.dp))
                        // subPrimary is null only when there is no expiry and no non-blank
                        // signature, and then the placeholder text is shown.
                        Text(
                            text = subPrimary ?: "还没有个性签名",
                            style = Hb.type.meta,
                            color = c.ink3,
                        )
                    }
                }

                HbRule()

                // —— 阅读档案：FigureStat 三列（本周 / 累计 / 收藏）——
                Column(Modifier.fillMaxWidth()) {
                    HbSectionHead(num = "", title = "阅读档案")
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.Top,
                    ) {
                        HbFigure(num = weekly, label = "本周读过", modifier = Modifier.weight(1f))
                        // The 1dp vertical rule separates the figures, and the following 16dp
                        // spacer adds space on its right side only.
                        Box(Modifier.width(1.dp).height(46.dp).background(c.rule))
                        Spacer(Modifier.width(16.dp))
                        HbFigure(num = totalCount, label = "累计读过", modifier = Modifier.weight(1f))
                        Box(Modifier.width(1.dp).height(46.dp).background(c.rule))
                        Spacer(Modifier.width(16.dp))
                        // The favorites figure is wrapped so it can be tapped; indication = null
                        // suppresses the ripple, matching the other custom tap targets on this
                        // page.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                    navController.navigate("favorites")
                                },
                        ) {
                            HbFigure(num = favCount, label = "收藏文章")
                        }
                    }
                }

                // —— AI 额度 ——
                Column(Modifier.fillMaxWidth().padding(top = 26.dp)) {
                    HbSectionHead(
                        num = "", title = "AI 额度",
                        meta = "今日",
                    )
                    Column(Modifier.padding(start = 20.dp, end = 20.dp, bottom = 8.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("额度余额暂不可用", style = Hb.type.meta.copy(fontSize = 13.sp), color = c.ink2)
                            Spacer(Modifier.weight(1f))
                            // The clickable Row groups the label and arrow into one tap target
                            // that opens the membership route.
                            Row(
                                modifier = Modifier.clickable(
                                    interactionSource = remember { MutableInteractionSource() }, indication = null,
                                ) { navController.navigate("membership") },
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(3.dp),
                            ) {
                                Text("消耗明细", style = Hb.type.meta.copy(fontSize = 12.5.sp), color = c.ink2)
                                // The icon is decorative, so contentDescription is null and screen
                                // readers rely on the "消耗明细" text beside it.
                                androidx.compose.material3.Icon(
                                    Icons.Default.KeyboardArrowRight,
                                    contentDescription = null,
                                    modifier = Modifier.size(13.dp),
                                    tint = c.ink2,
                                )
                            }
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = "会员每日 20 次，免费用户每日 3 次；额度每日 0 点重置，不结转。",
                            style = Hb.type.meta, color = c.ink3,
                        )
                    }
                }

                Spacer(Modifier.height(26.dp))

                HbRule()

                // —— 账户 ——
                HbSectionHead(num = "", title = "账户")
                Column(Modifier.padding(horizontal = 20.dp)) {
                    HbSettingRow("编辑资料", "昵称与个性签名") {
                        navController.navigate("edit_profile")
                    }
                    HbSettingRow(
                        label = "会员与 AI 额度",
                        desc = if (isMember) {
                            // A member with an expiry shows, for example, "已开通 · 2026 年 3 月 1 日
                            // 到期"; a member without one shows "已开通". Non-members always get the
                            // upgrade hint, even if an expiry time is present.
                            if (expiry != null) "已开通 · $expiry 到期" else "已开通"
                        } else "免费用户 · 可升级解锁全部功能",
                    ) {
                        navController.navigate("membership")
                    }
                    HbSettingRow("账号与安全", "绑定或更换邮箱、注销账户") {
                        navController.navigate("account_security")
                    }
                }

                // —— 应用 ——
                HbSectionHead(num = "", title = "应用", modifier = Modifier.padding(top = 26.dp))
                Column(Modifier.padding(horizontal = 20.dp)) {
                    HbSettingRow("我的收藏", "收藏的文章都在这里，不会被自动清理") {
                        navController.navigate("favorites")
                    }
                    HbSettingRow("阅读与同步设置", "外观、后台同步、阅读偏好、高级") {
                        navController.navigate("settings")
                    }
                    HbSettingRow("隐私政策与用户协议") {
                        navController.navigate("legal")
                    }
                    // The version label comes from the remembered versionName, so it reads "版本
                    // 1.0" whenever the package lookup failed.
                    HbSettingRow("关于 Evvivio", "版本 $versionName") {
                        navController.navigate("legal")
                    }
                }

                // —— 底部操作 ——
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 32.dp, bottom = 6.dp)) {
                    HbBtn(
                        text = "退出登录",
                        onClick = { confirmLogout = true },
                        fullWidth = true,
                        variant = HbBtnVariant.Line,
                    )
                    // clickable is applied before padding, so the 12dp vertical padding is part of
                    // the tap area for this text-only link.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {
                                confirmDeactivate = true
                            }
                            .padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("注销账户", style = Hb.type.meta.copy(fontSize = 13.sp), color = c.accent)
                    }
                }

                // —— Colophon ——
                Column(Modifier.fillMaxWidth().padding(horizontal = 20.dp).padding(top = 46.dp, bottom = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("把注意力，还给愿意慢慢读的人。", style = Hb.type.datelineQuote.copy(fontSize = 14.sp), color = c.ink2, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(15.dp))
                    Text("EVVIVIO · MMXXVI", style = Hb.type.label.copy(fontFamily = HbFonts.mono, letterSpacing = 0.12.em), color = c.ink3)
                }
            }
        }

        // The toast host is the last child of the Box, so it draws above the scrolling content.
        HbToastHost(toast, Modifier.fillMaxSize())
    }

    // The dialogs sit outside the Box and are shown only while their flags are true. onConfirm
    // closes the dialog first and then calls the ViewModel, so it cannot stay open while the
    // action runs.
    HbConfirmDialog(
        open = confirmLogout,
        message = "退出后需要重新登录才能同步阅读记录与 AI 额度。",
        confirmText = "退出登录",
        onConfirm = { confirmLogout = false; viewModel.logout() },
        onDismiss = { confirmLogout = false },
    )
    // danger = true is set only for deactivation, the irreversible action described in its
    // message.
    HbConfirmDialog(
        open = confirmDeactivate,
        message = "注销会同时清除云端阅读记录与 AI 额度，且无法恢复。",
        confirmText = "注销账户",
        danger = true,
        onConfirm = { confirmDeactivate = false; viewModel.deactivate() },
        onDismiss = { confirmDeactivate = false },
    )
}

/** 设置类行：label + 可选副文字 + 右箭头 + 底 hairline。 */
@Composable
private fun HbSettingRow(label: String, desc: String? = null, onClick: () -> Unit) {
    val c = Hb.colors
    Column(Modifier.fillMaxWidth().background(c.paper)) {
        // Only the Row is clickable; the HbRule below it is not. Putting clickable before padding
        // makes the 15dp vertical padding part of the tap area.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
                .padding(vertical = 15.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(label, style = Hb.type.rowItemName, color = c.ink)
                // When desc is null, both the spacer and the second line are omitted, so the label
                // sits alone, vertically centred against the arrow.
                if (desc != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(desc, style = Hb.type.rowItemDesc, color = c.ink3)
                }
            }
            androidx.compose.material3.Icon(
                Icons.Default.KeyboardArrowRight,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = c.ruleStrong,
            )
        }
        HbRule()
    }
}

/** 到期时间戳（秒或毫秒）-> 「yyyy 年 M 月 d 日」；<=0 返回 null。 */
private fun formatExpiry(value: Long): String? {
    // Zero, the default used when auth or its expiry is missing, and any negative value mean there
    // is no expiry to show.
    if (value <= 0) return null
    // Values under 1e11 are treated as seconds. For example, 1_700_000_000 becomes
    // 1_700_000_000_000 ms, while a value already in milliseconds, such as 1_700_000_000_000, is
    // used unchanged. Millisecond timestamps from before early 1973 fall under the threshold and
    // would be scaled as seconds.
    val millis = if (value < 100_000_000_000L) value * 1000L else value
    // Formatting uses the shared EXPIRY_FMT, so the output follows the locale and time zone
    // captured when that formatter was created.
    return EXPIRY_FMT.format(Date(millis))
}
