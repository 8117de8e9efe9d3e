package com.evvivio.android.ui.pages.membership

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.evvivio.android.data.model.HbPlan
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbBtn
import com.evvivio.android.ui.design.HbFonts
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbLabel
import com.evvivio.android.ui.design.HbMeter
import com.evvivio.android.ui.design.HbPick
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg
import com.evvivio.android.ui.design.HbTextBtn
import com.evvivio.android.ui.design.HbToastHost
import com.evvivio.android.ui.design.rememberHbToast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Shared formatters whose locale is fixed when this file's class is first loaded. They are only
 * used during composition here.
 */
private val MEMBER_FMT = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
private val MEMBER_FMT_FULL = SimpleDateFormat("yyyy 年 M 月 d 日", Locale.getDefault())

@Composable
fun HbMembershipPage(
    onBack: (() -> Unit)? = null,
    viewModel: HbMembershipViewModel = hiltViewModel()
) {
    val toast = rememberHbToast()
    val context = LocalContext.current
    val ui by viewModel.state.collectAsStateWithLifecycle()

    // Both strings are null when expireMillis is null, and the texts below fall back to their
    // non-member wording.
    val memberUntil = ui.expireMillis?.let { MEMBER_FMT_FULL.format(Date(it)) }
    val memberUntilShort = ui.expireMillis?.let { MEMBER_FMT.format(Date(it)) }

    // Keyed on the message text, so the effect reruns only when it changes. Consuming it after
    // showing resets it to null, which lets an identical message later change the key again and
    // show a second time.
    LaunchedEffect(ui.message) {
        ui.message?.let { toast.show(it); viewModel.consumeMessage() }
    }
    // Runs when payUrlToOpen changes; null means nothing to open. startActivity throws when no app
    // can handle the VIEW intent, so runCatching routes that case to onPayUrlFailed instead of
    // crashing the composition.
    LaunchedEffect(ui.payUrlToOpen) {
        val url = ui.payUrlToOpen ?: return@LaunchedEffect
        val opened = runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.isSuccess
        if (opened) viewModel.onPayUrlOpened() else viewModel.onPayUrlFailed()
    }

    Box(modifier = Modifier.fillMaxSize().background(Hb.colors.paper)) {
        Column(modifier = Modifier.fillMaxSize()) {
            HbAppBar(
                divider = true,
                leading = {
                    HbIconBtn(
                        icon = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        onClick = { onBack?.invoke() }
                    )
                },
                title = { Text("会员") },
                trailing = { HbTextBtn("刷新", onClick = { viewModel.refresh() }) }
            )

            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Hb.colors.paper)
                ) {
                    Column(modifier = Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 18.dp)) {
                        Text(
                            text = if (ui.isMember) "会员" else "免费用户",
                            color = Hb.colors.ink,
                            style = Hb.type.datelineDate
                        )
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = memberUntil?.let { "$it 到期 · 到期前 7 天会提醒你" } ?: "开通会员可解锁全部 AI 能力",
                            color = Hb.colors.ink2,
                            style = Hb.type.datelineQuote
                        )
                    }
                    HbRule()
                }

                Column(modifier = Modifier.padding(horizontal = 20.dp).padding(top = 22.dp, bottom = 6.dp)) {
                    HbLabel("AI 额度 · 今日")
                    Spacer(Modifier.height(14.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        Text(text = "—", color = Hb.colors.ink, style = Hb.type.quotaNow)
                        Text(
                            text = if (ui.isMember) "/ 会员额度" else "/ 免费额度",
                            color = Hb.colors.ink3,
                            style = Hb.type.meta.copy(fontSize = 13.sp)
                        )
                    }
                    Spacer(Modifier.height(14.dp))
                    HbMeter(value = 0f)
                    Spacer(Modifier.height(12.dp))
                    Text(text = "额度每日 0 点重置，不结转。", color = Hb.colors.ink3, style = Hb.type.meta)
                }

                Spacer(Modifier.height(26.dp))

                Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                    HbLabel("选择方案")
                    Spacer(Modifier.height(6.dp))
                    HbRule()
                    // Rows follow the declaration order of HbPlan.
                    HbPlan.entries.forEach { plan ->
                        HbPlanRow(
                            plan = plan,
                            selected = ui.selectedPlan == plan,
                            onClick = { viewModel.selectPlan(plan) }
                        )
                    }
                }

                Spacer(Modifier.height(26.dp))

                Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                    HbLabel("支付方式")
                    Spacer(Modifier.height(14.dp))
                    HbSeg(
                        options = listOf("支付宝", "微信支付"),
                        selected = if (ui.channel == "wxpay") 1 else 0,
                        onSelect = { viewModel.selectChannel(if (it == 1) "wxpay" else "alipay") }
                    )
                    Spacer(Modifier.height(12.dp))
                    Text(
                        text = "支付由 ZPAY 提供，完成后自动回到本页刷新权益。",
                        color = Hb.colors.ink3,
                        style = Hb.type.meta
                    )
                }

                Spacer(Modifier.height(26.dp))

                Column(modifier = Modifier.padding(horizontal = 20.dp)) {
                    HbLabel("权益对比")
                    Spacer(Modifier.height(6.dp))
                    MEMBER_BENEFITS.forEach { (name, value) ->
                        HbInfoRow(name = name, value = value)
                    }
                }

                // The bottom purchase bar is drawn over this scrolling column inside the Box. This
                // spacer lets the last benefit rows scroll clear of it.
                Spacer(Modifier.height(132.dp))
            }
        }

        // Aligned to the bottom of the Box and painted with the page background so scrolled
        // content doesn't show through. navigationBarsPadding keeps the button above the system
        // navigation bar.
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Hb.colors.paper)
                .navigationBarsPadding()
        ) {
            HbRule()
            Column(modifier = Modifier.padding(horizontal = 20.dp).padding(top = 14.dp, bottom = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = if (ui.isMember) "当前方案：会员" else "当前方案：免费用户",
                        color = Hb.colors.ink3,
                        style = Hb.type.meta.copy(fontSize = 12.sp)
                    )
                    Text(
                        text = memberUntilShort?.let { "到期 $it" } ?: "未开通",
                        color = Hb.colors.ink3,
                        style = Hb.type.meta.copy(fontSize = 12.sp)
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Order matters: a pending order overrides every other label, and the login prompt
                // takes precedence over member or non-member wording.
                val btnLabel = when {
                    ui.waitingOrderNo != null -> "等待支付结果…"
                    !ui.loggedIn -> "登录后开通"
                    ui.isMember -> "续费 ${ui.selectedPlan.title} · ¥${ui.selectedPlan.priceYuan}"
                    else -> "开通 ${ui.selectedPlan.title} · ¥${ui.selectedPlan.priceYuan}"
                }
                // Only a pending order disables the button. While ordering, it stays enabled but
                // shows its loading state, so purchase() is still called on any tap.
                HbBtn(
                    text = btnLabel,
                    onClick = { viewModel.purchase() },
                    enabled = ui.waitingOrderNo == null,
                    fullWidth = true,
                    loading = ui.ordering
                )
                // The reopen link appears only while an order is pending, since the main button is
                // disabled then.
                if (ui.waitingOrderNo != null) {
                    Spacer(Modifier.height(6.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.Top
                    ) {
                        HbTextBtn("重新打开支付页", onClick = { viewModel.reopenPayUrl() })
                        Text("· 支付完成后会自动刷新", color = Hb.colors.ink3, style = Hb.type.meta.copy(fontSize = 12.sp))
                    }
                }
            }
        }

        // Placed last in the Box so toasts draw above both the scroll content and the bottom bar.
        HbToastHost(state = toast, modifier = Modifier.fillMaxSize())
    }
}

@Composable
private fun HbPlanRow(plan: HbPlan, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = plan.title,
                color = if (selected) Hb.colors.ink else Hb.colors.ink2,
                style = Hb.type.rowItemName
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = "${plan.durationText} · 折合 ¥${perMonth(plan)}/月",
                color = Hb.colors.ink3,
                style = Hb.type.rowItemDesc
            )
        }
        Text(text = "¥${plan.priceYuan}", color = Hb.colors.ink, style = Hb.type.rowItemName)
        Spacer(Modifier.width(14.dp))
        HbPick(active = selected)
    }
    HbRule()
}

/**
 * Formats the per-month equivalent to one decimal. For example, a price of 30 on QUARTERLY gives
 * 30 / 3 = 10.0. Locale.CHINA fixes the decimal separator to a dot whatever the device locale.
 */
private fun perMonth(plan: HbPlan): String {
    // Exhaustive over HbPlan, so adding a plan without a month count fails to compile.
    val months = when (plan) {
        HbPlan.MONTHLY -> 1
        HbPlan.QUARTERLY -> 3
        HbPlan.YEARLY -> 12
    }
    val value = plan.priceYuan.toDouble() / months.toDouble()
    return String.format(Locale.CHINA, "%.1f", value)
}

@Composable
private fun HbInfoRow(name: String, value: String? = null, desc: String? = null) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 15.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(text = name, color = Hb.colors.ink, style = Hb.type.rowItemName)
                // The description line and its spacer are omitted entirely when desc is null, so
                // rows without one stay compact.
                if (desc != null) {
                    Spacer(Modifier.height(2.dp))
                    Text(text = desc, color = Hb.colors.ink3, style = Hb.type.rowItemDesc)
                }
            }
            // With no value, the name column takes the full width because of its weight.
            if (value != null) {
                Text(
                    text = value,
                    color = Hb.colors.ink3,
                    style = Hb.type.artRail.copy(fontSize = 10.5.sp, fontFamily = HbFonts.mono),
                    textAlign = TextAlign.End,
                    maxLines = 2
                )
            }
        }
        HbRule()
    }
}

private val MEMBER_BENEFITS = listOf(
    "AI 助读摘要" to "会员可用",
    "RSS 源上限" to "300 / 900 / 10000",
    "导入 · 导出" to "会员可用",
    "有效期" to "按套餐累加，可叠加购买"
)
