/*
 * Shows one of three fixed documents, privacy, terms or about, picked with a segmented control
 * whose choice is kept in local Compose state. The state is seeded once from initialSection. Each
 * document is a list of DocBlock values rebuilt for the current section on every recomposition.
 * The page renders the list in order below an intro line that depends on the section: two fixed
 * texts, or a line built from the installed version name for About. Paragraph and list-item text
 * passes through String.bold, which turns each pair of "**" markers into a semi-bold span.
 */
package com.evvivio.android.ui.pages.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.evvivio.android.ui.design.Hb
import com.evvivio.android.ui.design.HbAppBar
import com.evvivio.android.ui.design.HbAppBarTitle
import com.evvivio.android.ui.design.HbIconBtn
import com.evvivio.android.ui.design.HbRule
import com.evvivio.android.ui.design.HbSeg

/**
 * 次级页顶栏仅标题，无副标题。
 */
internal val HbLegalPageAppBarTitle: @Composable RowScope.() -> Unit = {
    HbAppBarTitle("政策与关于")
}

/**
 * HbLegalPage — 法律文档页面（隐私 / 用户协议 / 关于），带分段切换。
 */

private sealed class DocBlock {
    /**
     * Each variant holds only its text; the type alone tells blocks apart. Blocks render in list
     * order. Only P and Li text goes through bold(); H text is shown as written, so "**" in a
     * heading stays literal.
     */
    data class H(val text: String) : DocBlock()
    data class P(val text: String) : DocBlock()
    data class Li(val text: String) : DocBlock()
}

/**
 * A new list is built on each call. HbLegalPage calls this every time it recomposes with Privacy
 * selected.
 */
private fun privacyDoc(): List<DocBlock> = listOf(
    DocBlock.H("一、我们收集哪些信息"),
    DocBlock.Li("**账号信息**：注册邮箱、密码（仅存储加盐哈希）、昵称与头像。游客模式不收集任何账号信息。"),
    DocBlock.Li("**阅读行为**：你打开了哪些文章、是否读完、是否收藏。用于同步已读状态与生成阅读榜。"),
    DocBlock.Li("**订阅配置**：你添加的 RSS 源地址与分组，用于在多设备间同步订阅列表。"),
    DocBlock.Li("**设备信息**：设备型号、系统版本、应用版本，用于排查崩溃与兼容问题。**不收集**通讯录、短信、精确位置、相册内容。"),
    DocBlock.H("二、信息如何使用"),
    DocBlock.Li("提供核心功能：抓取你订阅的源、同步已读状态、跨设备同步订阅列表。"),
    DocBlock.Li("AI 助读：在你主动点击时，把**当前文章的正文**发送给模型服务商生成摘要或译文。不发送你的账号信息与浏览历史。"),
    DocBlock.Li("订阅统计：汇总统计哪些源被更多人订阅，用于「推荐源」排序。此处只使用聚合结果，不对外暴露个人数据。"),
    DocBlock.H("三、第三方 SDK 清单"),
    DocBlock.Li("OkHttp：网络请求。仅传输业务数据。"),
    DocBlock.Li("Coil：图片加载与缓存。会按文章图片地址发起请求。"),
    DocBlock.Li("Room：本地数据库，存订阅源与文章缓存。数据留在设备上。"),
    DocBlock.Li("ROME：RSS / Atom 解析，纯本地处理。"),
    DocBlock.Li("AndroidX / Jetpack Compose：界面框架，不涉及数据采集。"),
    DocBlock.Li("Noto Serif SC：随包字体，SIL Open Font License 1.1，不涉及数据采集。"),
    DocBlock.H("四、信息存储与安全"),
    DocBlock.P("登录凭证在设备端以加密方式存储（Android Keystore）；传输全程使用 HTTPS。服务端数据存储于中国境内，账号注销后 15 日内删除关联数据。"),
    DocBlock.H("五、你的权利"),
    DocBlock.Li("随时在「我的 → 退出登录」终止会话，或在设置中注销账户。"),
    DocBlock.Li("注销后，云端阅读记录、收藏与订阅配置会被删除，且不可恢复。"),
    DocBlock.Li("如需导出或更正个人信息，可通过下方邮箱联系我们。"),
    DocBlock.H("六、未成年人保护"),
    DocBlock.P("本应用不面向 14 周岁以下儿童。若我们发现在未获得监护人同意的情况下收集了儿童信息，会及时删除。"),
    DocBlock.H("七、联系我们"),
    DocBlock.P("邮箱：privacy@reader.example　我们将在 15 个工作日内答复。"),
)

/**
 * Same shape as privacyDoc, used when Terms is selected.
 */
private fun termsDoc(): List<DocBlock> = listOf(
    DocBlock.H("一、服务说明"),
    DocBlock.P("本应用是一款 RSS 阅读器，为你聚合第三方网站公开发布的订阅源。内容版权归原站点与作者所有，本应用仅做抓取与排版呈现，不修改原文内容。"),
    DocBlock.H("二、账号规则"),
    DocBlock.Li("你需要对账号下的一切行为负责，请妥善保管密码。"),
    DocBlock.Li("不得利用本应用批量抓取、转售第三方内容，或以自动化方式滥用 AI 额度。"),
    DocBlock.Li("同一账号的 AI 额度不可转让、不可折算现金。"),
    DocBlock.H("三、内容与知识产权"),
    DocBlock.Li("「净化」模式会对原网页做排版重排，但不改变文字内容；如需引用请以原站点为准。"),
    DocBlock.Li("AI 摘要由模型生成，**可能存在错误**，请结合原文判断，不应作为决策依据。"),
    DocBlock.Li("本应用的界面、图标与代码归开发者所有。"),
    DocBlock.H("四、免责"),
    DocBlock.P("第三方源可能随时变更、停更或抓取失败。我们会展示源健康度并自动重试，但不对第三方内容的可用性、准确性与合法性作出承诺。"),
    DocBlock.H("五、变更与终止"),
    DocBlock.P("条款如有重大变更，会以应用内通知的方式提前告知。若你不同意变更，可注销账户并停止使用。"),
)

/**
 * Shown for About under the version line instead of a fixed intro.
 */
private fun aboutDoc(): List<DocBlock> = listOf(
    DocBlock.H("这是什么"),
    DocBlock.P("一个安静、克制的 RSS 阅读器。它不猜你喜欢什么，只把你自己订阅的内容排好，读起来舒服。"),
    DocBlock.H("信息"),
    DocBlock.Li("运营主体：**待填**（上架前由主体补充）"),
    DocBlock.Li("应用备案号：**待填**（需在工信部完成 APP 备案后填写）"),
    DocBlock.Li("ICP 备案号：**待填**（需与域名备案主体一致）"),
    DocBlock.Li("联系邮箱：hi@reader.example"),
    DocBlock.H("开源许可"),
    DocBlock.Li("OkHttp — Apache License 2.0"),
    DocBlock.Li("Coil — Apache License 2.0"),
    DocBlock.Li("ROME (rometools) — Apache License 2.0"),
    DocBlock.Li("Jetpack Compose / Room — Apache License 2.0"),
    DocBlock.Li("Noto Serif SC — SIL Open Font License 1.1"),
    DocBlock.H("意见反馈"),
    DocBlock.P("遇到抓取异常、排版问题或功能建议，欢迎发邮件到上面的地址，我们会逐条看。"),
)

/**
 * When onBack is null the back icon is still drawn, but tapping it does nothing.
 */
@Composable
fun HbLegalPage(
    initialSection: HbLegalSection = HbLegalSection.Privacy,
    onBack: (() -> Unit)? = null,
) {
    // remember has no key, so initialSection is read only on first composition. Passing a
    // different value later does not change the shown section.
    var section by remember { mutableStateOf(initialSection) }
    val context = LocalContext.current
    // Computed once for this composition. A null versionName, or any Throwable from the package
    // lookup, falls back to "1.0.0".
    val versionName = remember {
        try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
        } catch (e: Throwable) {
            "1.0.0"
        }
    }
    val versionText = "Evvivio　$versionName　·　Android 7.0 及以上"

    Column(Modifier.fillMaxSize().background(Hb.colors.paper)) {
        HbAppBar(
            divider = true,
            leading = {
                HbIconBtn(
                    icon = Icons.Default.ArrowBack,
                    contentDescription = "返回",
                    onClick = { onBack?.invoke() },
                )
            },
            trailing = {},
        )

        // 标题栏下分段
        Column(modifier = Modifier.fillMaxWidth().background(Hb.colors.paper)) {
            Box(
                modifier = Modifier.padding(horizontal = 20.dp).padding(top = 12.dp, bottom = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The index mapping here and the one in onSelect must both follow the order of
                // options. Reordering the labels without changing both would select the wrong
                // document.
                HbSeg(
                    options = listOf("隐私政策", "用户协议", "关于"),
                    selected = when (section) {
                        HbLegalSection.Privacy -> 0
                        HbLegalSection.Terms -> 1
                        HbLegalSection.About -> 2
                    },
                    onSelect = { idx ->
                        section = when (idx) {
                            // The else branch sends every index other than 0 or 1, including
                            // out-of-range values, to About.
                            0 -> HbLegalSection.Privacy
                            1 -> HbLegalSection.Terms
                            else -> HbLegalSection.About
                        }
                    },
                )
            }
            HbRule()
        }

        // The when over the enum is exhaustive. Adding a section means adding branches here, in
        // the intro below and in both HbSeg mappings above.
        val doc = when (section) {
            HbLegalSection.Privacy -> privacyDoc()
            HbLegalSection.Terms -> termsDoc()
            HbLegalSection.About -> aboutDoc()
        }
        val intro = when (section) {
            HbLegalSection.Privacy ->
                "生效日期：2026 年 10 月 1 日　·　版本 v1.0\n本政策说明 Evvivio（以下简称“本应用”）如何收集、使用与保护你的个人信息。"
            HbLegalSection.Terms ->
                "生效日期：2026 年 10 月 1 日　·　版本 v1.0\n使用本应用即表示你已阅读并同意以下条款。"
            HbLegalSection.About ->
                versionText
        }

        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // moves with it instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .padding(top = 22.dp, bottom = 34.dp),
        ) {
            Text(
                text = intro,
                style = Hb.type.meta.copy(fontSize = 12.sp, lineHeight = 20.sp),
                color = Hb.colors.ink3,
            )
            Spacer(Modifier.height(16.dp))
            HbRule()
            Spacer(Modifier.height(22.dp))

            // Every block is composed at once inside the scrolling Column, not lazily. This suits
            // these short fixed lists.
            doc.forEach { block ->
                when (block) {
                    is DocBlock.H -> {
                        Text(
                            text = block.text,
                            style = Hb.type.rowItemName.copy(fontSize = 14.5.sp),
                            color = Hb.colors.ink,
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    is DocBlock.P -> {
                        Text(
                            text = block.text.bold(),
                            style = Hb.type.meta.copy(fontSize = 14.sp, lineHeight = 24.sp),
                            color = Hb.colors.ink2,
                        )
                        Spacer(Modifier.height(10.dp))
                    }
                    is DocBlock.Li -> {
                        // Top alignment plus the dot's 9dp top padding puts the dot's centre at 9
                        // + 4/2 = 11dp. That is near the middle of the first 24sp text line at
                        // default font scale, so the dot stays by the first line when the item
                        // wraps.
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                            // bullet dot
                            Box(
                                modifier = Modifier
                                    .padding(top = 9.dp)
                                    .size(4.dp)
                                    .background(Hb.colors.ruleStrong, CircleShape),
                            )
                            Spacer(Modifier.width(12.dp))
                            // weight(1f) gives the text whatever width is left after the 4dp dot
                            // and 12dp spacer, so long items wrap inside the row.
                            Text(
                                text = block.text.bold(),
                                style = Hb.type.meta.copy(fontSize = 14.sp, lineHeight = 24.sp),
                                color = Hb.colors.ink2,
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // List items are spaced by 7dp, tighter than the 10dp after headings and
                        // paragraphs, so consecutive bullets read as one group.
                        Spacer(Modifier.height(7.dp))
                    }
                }
            }
        }
    }
}

// Renders **…** segments as semi-bold ink; an unmatched "**" is kept as plain text.
@Composable
private fun String.bold(): AnnotatedString {
    // A plain scan for "**" pairs, with no nesting and no escaping. An empty string skips the loop
    // and returns an empty AnnotatedString.
    val builder = AnnotatedString.Builder()
    var index = 0
    val src = this
    while (index < src.length) {
        val start = src.indexOf("**", index)
        // When no opening marker remains, the rest of the text is appended as plain text.
        if (start < 0) {
            builder.append(src.substring(index))
            break
        }
        // The closing search starts after the opener, so "****" yields an empty bold span rather
        // than matching the same marker twice.
        val end = src.indexOf("**", start + 2)
        // A lone opener has no partner, so everything from index onward, including that "**", is
        // appended as written.
        if (end < 0) {
            builder.append(src.substring(index))
            break
        }
        // Plain text between the previous span's end and the opener.
        builder.append(src.substring(index, start))
        builder.withStyle(
            SpanStyle(
                color = Hb.colors.ink,
                fontWeight = FontWeight.SemiBold,
            ),
        ) {
            append(src.substring(start + 2, end))
        }
        // Skips past the closing marker. For "a**b**c": start=1 and end=4 give plain "a" and bold
        // "b". Index then becomes 6, the next search finds nothing, and "c" is appended.
        index = end + 2
    }
    return builder.toAnnotatedString()
}
