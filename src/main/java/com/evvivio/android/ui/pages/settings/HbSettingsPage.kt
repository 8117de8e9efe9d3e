/*
 * Builds the settings screen in Compose. Each stored preference is read from HbSettings once into
 * remembered state and shown through SwitchRow or ValueRow. Handler objects change it, and each
 * receives the context and the holder it shows. Storage figures and the last update time come from
 * the view model's flows, which are refreshed when the page enters composition. Boolean flags in
 * the page open the two picker sheets and the two confirm dialogs composed after the main Box.
 * Messages reach the user through one toast, which every result path shares.
 */
package com.evvivio.android.ui.pages.settings

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAppBarTitle
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbBtnVariant
import com.evvivio.android.ui.design.HbConfirmDialog
import com.evvivio.android.ui.design.HbDimens
import com.evvivio.android.ui.design.HbField
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSectionHead
import com.evvivio.android.ui.design.HbSheet
import com.evvivio.android.ui.design.HbSheetItem
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Intervals offered for background sync, in minutes. */
private val SYNC_MINUTES = listOf(30, 60, 180, 360, 720, 1440)

/** Retention periods offered, in days. */
private val RETENTION_DAYS = listOf(7, 14, 30, 90)

/**
 * 设置页：后台同步（自动同步、频率、仅 Wi-Fi、新文章通知）、阅读偏好（列表图片、自动全文）、
 * 存储（统计、清除图片缓存、清除已读文章、保留期）与自带 AI 密钥（地址、模型、密钥、连接测试）。
 */
@Composable
fun HbSettingsPage(
    onBack: () -> Unit,
    viewModel: HbSettingsViewModel = hiltViewModel(),
) {
    // The toast state is created here and shared by the toast host and every handler below that
    // reports a result.
    val context = LocalContext.current
    val toast = rememberHbToast()
    // These follow the view model's flows only while the lifecycle is at least STARTED, so the
    // numbers update on their own after a refresh or a clear.
    val storage by viewModel.storage.collectAsStateWithLifecycle()
    val lastUpdated by viewModel.lastUpdated.collectAsStateWithLifecycle()

    // Each setting is read once, on first composition, because remember has no key. A value
    // written elsewhere while the page is open is not seen. A recreated page reads the settings
    // again.
    val autoSync = remember { mutableStateOf(HbSettings.autoSync(context)) }
    val wifiOnly = remember { mutableStateOf(HbSettings.wifiOnly(context)) }
    val syncNotify = remember { mutableStateOf(HbSettings.syncNotify(context)) }
    val syncMinutes = remember { mutableIntStateOf(HbSettings.syncIntervalMinutes(context)) }
    val listImages = remember { mutableStateOf(HbSettings.showListImages(context)) }
    val autoFullText = remember { mutableStateOf(HbSettings.autoFullText(context)) }
    val retention = remember { mutableIntStateOf(HbSettings.retentionDays(context)) }
    val byoEnabled = remember { mutableStateOf(HbSettings.byoEnabled(context)) }
    // Starts false whenever the page is composed anew, so the key is masked until the eye button
    // is tapped.
    val showKey = remember { mutableStateOf(false) }
    // The four flags below only decide whether a sheet or dialog is open. They are plain remember
    // state, so a recreated page starts with all of them closed.
    val freqSheet = remember { mutableStateOf(false) }
    val retentionSheet = remember { mutableStateOf(false) }
    val confirmCache = remember { mutableStateOf(false) }
    val confirmOffline = remember { mutableStateOf(false) }
    // The answer changes nothing: the setting is stored either way.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}

    // Keyed on the view model, so refresh runs once when the page enters composition and again
    // only if a different view model instance is passed in.
    LaunchedEffect(viewModel) { viewModel.refresh() }

    Box(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(Modifier.fillMaxSize()) {
            // BackAction is rebuilt only when onBack changes, so recomposition hands the icon
            // button the same click object.
            HbAppBar(
                divider = true,
                leading = { HbIconBtn(Icons.Default.ArrowBack, "返回", onClick = remember(onBack) { BackAction(onBack) }) },
                title = { HbAppBarTitle("设置") },
            )
            // Only this inner column scrolls; the app bar above it stays fixed.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                HbSectionHead("01", "后台同步")
                // The switch shows autoSync.value, and AutoSyncToggle receives that same holder
                // together with the context.
                SwitchRow("自动同步", "定时在后台抓取订阅源", autoSync.value, AutoSyncToggle(context, autoSync))
                // The label comes from intervalLabel: 180 minutes gives "每 3 小时" and 30 gives "每
                // 30 分钟".
                ValueRow("同步频率", intervalLabel(syncMinutes.intValue)) { freqSheet.value = true }
                SwitchRow("仅 Wi-Fi", "只在不计流量的网络下同步", wifiOnly.value, WifiOnlyToggle(context, wifiOnly))
                SwitchRow(
                    "新文章通知", "后台同步到新文章时通知",
                    syncNotify.value, SyncNotifyToggle(context, syncNotify, notificationPermissionLauncher),
                )

                HbSectionHead("02", "阅读偏好", Modifier.padding(top = 14.dp))
                SwitchRow("列表显示图片", null, listImages.value, ListImagesToggle(context, listImages))
                SwitchRow("自动加载全文", "正文过短时打开文章自动抓取原文", autoFullText.value, AutoFullTextToggle(context, autoFullText))

                // With no update time it shows "从未更新". Otherwise the millisecond timestamp is
                // formatted with Locale.CHINA in the device's default time zone, and the formatter
                // is rebuilt on every recomposition.
                HbSectionHead(
                    "03", "存储", Modifier.padding(top = 14.dp),
                    meta = lastUpdated?.let { "上次更新 " + SimpleDateFormat("M月d日 HH:mm", Locale.CHINA).format(Date(it)) } ?: "从未更新",
                )
                // The article count and cache size below come from the collected storage flow, so
                // they change after a clear or refresh emits a new value.
                ValueRow("本地文章", "${storage.articleCount} 篇")
                // ConfirmCacheAccept is handed confirmCache, which is the flag the first
                // HbConfirmDialog at the end of the page reads as open.
                ValueRow("清除图片缓存", formatBytes(storage.cacheBytes), ConfirmCacheAccept(confirmCache))
                ValueRow("清除已读文章", "保留收藏", ConfirmOfflineAccept(confirmOffline))
                // This row opens the retention sheet directly. The value shown is the remembered
                // holder, not a fresh read.
                ValueRow("文章保留期", "${retention.intValue} 天") { retentionSheet.value = true }

                HbSectionHead("04", "AI", Modifier.padding(top = 14.dp))
                SwitchRow("使用自己的 API Key", "关闭时使用内置 AI 服务", byoEnabled.value, ByoEnabledToggle(context, byoEnabled))
                // Read when the fields appear, so a key the switch restored shows up.
                if (byoEnabled.value) {
                    // These holders live only while the switch is on. Turning it off drops them
                    // from composition, so turning it on again reads the stored values anew.
                    var endpoint by remember { mutableStateOf(HbSettings.aiEndpoint(context)) }
                    var model by remember { mutableStateOf(HbSettings.aiModel(context)) }
                    var key by remember { mutableStateOf(HbSettings.aiKey(context)) }
                    Column(Modifier.padding(horizontal = 20.dp).padding(top = 18.dp)) {
                        // Every keystroke updates the local state and then writes straight to
                        // HbSettings. The value is not trimmed or checked, and there is no save
                        // step.
                        HbField(endpoint, { endpoint = it; HbSettings.setAiEndpoint(context, it) }, label = "接口地址")
                        Spacer(Modifier.height(18.dp))
                        HbField(model, { model = it; HbSettings.setAiModel(context, it) }, label = "模型")
                        Spacer(Modifier.height(18.dp))
                        // The key is masked by PasswordVisualTransformation unless showKey is set.
                        // Only the display changes; the stored text is the same either way.
                        HbField(
                            key, { key = it; HbSettings.setAiKey(context, it) },
                            label = "API Key",
                            visualTransformation = if (showKey.value) VisualTransformation.None else PasswordVisualTransformation(),
                            trailing = {
                                HbIconBtn(
                                    if (showKey.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility,
                                    if (showKey.value) "隐藏密钥" else "显示密钥",
                                    ShowKeyToggle(showKey),
                                )
                            },
                        )
                        Spacer(Modifier.height(22.dp))
                        // The test uses the values as currently typed, not a fresh read. Its
                        // message goes to the toast unchanged through ConnectionResultToast.
                        HbBtn(
                            "测试连接",
                            variant = HbBtnVariant.Line,
                            fullWidth = true,
                            onClick = { viewModel.testConnection(endpoint, model, key, ConnectionResultToast(toast)) },
                        )
                    }
                }
                Spacer(Modifier.height(40.dp))
            }
        }
        // Composed after the content column inside the same Box, so the toast is drawn above the
        // page.
        HbToastHost(toast, Modifier.fillMaxSize())
    }

    // The sheets and dialogs sit outside the Box, and each shows only while its flag is true;
    // dismissing clears the flag. An item is marked picked only when it equals the stored
    // interval. A stored value that is not in SYNC_MINUTES, such as 45, leaves every item
    // unmarked.
    HbSheet(open = freqSheet.value, onDismiss = { freqSheet.value = false }, title = "同步频率") {
        SYNC_MINUTES.forEach { m ->
            HbSheetItem(intervalLabel(m), picked = m == syncMinutes.intValue, onClick = SyncIntervalSelect(m, context, syncMinutes, freqSheet))
        }
    }
    // Picking a period hands RetentionApply the chosen number of days along with the view model,
    // the holder, the sheet flag and the toast.
    HbSheet(open = retentionSheet.value, onDismiss = { retentionSheet.value = false }, title = "文章保留期") {
        RETENTION_DAYS.forEach { d ->
            HbSheetItem(
                "$d 天", picked = d == retention.intValue,
                onClick = RetentionApply(d, context, viewModel, retention, retentionSheet, toast),
            )
        }
    }
    // Confirming closes the dialog first and then starts the clear, which reports through
    // CacheClearedToast.
    HbConfirmDialog(
        open = confirmCache.value,
        message = "清除已缓存的图片？再次浏览时会重新下载。",
        confirmText = "清除",
        onConfirm = { confirmCache.value = false; viewModel.clearImageCache(CacheClearedToast(toast)) },
        onDismiss = { confirmCache.value = false },
    )
    // The same pattern as the cache dialog, with danger set, because read articles that are not
    // starred are deleted.
    HbConfirmDialog(
        open = confirmOffline.value,
        message = "删除所有已读且未收藏的文章？",
        confirmText = "删除",
        danger = true,
        onConfirm = { confirmOffline.value = false; viewModel.clearOfflineArticles(ArticlesClearedToast(toast)) },
        onDismiss = { confirmOffline.value = false },
    )
}

/** A settings row: label over an optional note, [end] at the right edge, a hairline below. */
@Composable
private fun SettingRow(label: String, desc: String?, modifier: Modifier, end: @Composable () -> Unit) {
    // The passed modifier starts the chain, so a toggle or click from the caller covers the whole
    // row, padding included.
    Row(
        modifier.fillMaxWidth().heightIn(min = HbDimens.setRowMin).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all the width that end() leaves, which pushes end() to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = Hb.colors.ink, style = Hb.type.rowItemName)
            if (desc != null) Text(desc, color = Hb.colors.ink3, style = Hb.type.rowItemDesc)
        }
        end()
    }
    // The rule is drawn after the Row, in the parent column, so it spans the full width below each
    // row.
    HbRule()
}

/** A row with a switch; a tap anywhere on the row flips it. */
@Composable
private fun SwitchRow(label: String, desc: String?, checked: Boolean, onChange: (Boolean) -> Unit) {
    val c = Hb.colors
    // With indication null the row shows no ripple. Role.Switch lets accessibility services report
    // the row as a switch, and onChange receives the negated value.
    val toggle = Modifier.toggleable(checked, remember { MutableInteractionSource() }, null, role = Role.Switch, onValueChange = onChange)
    SettingRow(label, desc, toggle) {
        // The track is a pill; its colour and the knob's alignment both follow checked, so the
        // knob sits at the end when the switch is on.
        Box(
            Modifier.size(HbDimens.switchW, HbDimens.switchH).clip(CircleShape)
                .background(if (checked) c.accent else c.ruleStrong).padding(3.dp),
            contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
        ) {
            // The knob's diameter is the track height minus 6 dp, which matches the 3 dp padding
            // on each side.
            Box(Modifier.size(HbDimens.switchH - 6.dp).clip(CircleShape).background(c.paper))
        }
    }
}

/** A row that shows [value]; with [onClick] the row is tappable. */
@Composable
private fun ValueRow(label: String, value: String, onClick: (() -> Unit)? = null) {
    // The row is disabled when onClick is null, so rows that only show a value take no taps and
    // expose no click action.
    val tap = Modifier.clickable(remember { MutableInteractionSource() }, null, enabled = onClick != null) { onClick?.invoke() }
    SettingRow(label, null, tap) { Text(value, color = Hb.colors.ink2, style = Hb.type.meta) }
}

/** "每 6 小时" for whole hours, else "每 30 分钟". */
private fun intervalLabel(minutes: Int): String =
    if (minutes % 60 == 0) "每 ${minutes / 60} 小时" else "每 $minutes 分钟"

/** A byte count in B, KB, MB or GB with one decimal, e.g. 1536 → "1.5 KB". */
internal fun formatBytes(bytes: Long): String {
    // Anything under 1024 is shown as whole bytes, so 512 gives "512 B".
    if (bytes < 1024) return "$bytes B"
    var value = bytes / 1024.0
    var unit = 0
    // The loop stops at GB: 1 048 576 bytes gives 1024 KB, then one step to "1.0 MB". Two TiB
    // stays at "2048.0 GB".
    while (value >= 1024 && unit < 2) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal point a dot whatever the device language is.
    return String.format(Locale.US, "%.1f %s", value, listOf("KB", "MB", "GB")[unit])
}

/** Asks for POST_NOTIFICATIONS where the system has it (Android 13+) and it isn't granted yet. */
internal fun requestNotificationPermission(context: Context, launcher: ManagedActivityResultLauncher<String, Boolean>) {
    // Below Android 13 nothing is requested. The launcher is started only when the permission is
    // still missing, and this call does not wait for the answer.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
    ) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }
}
