/*
 * Maps RSS feed titles onto a fixed list of interest categories by keyword substring matching,
 * after stripping whitespace, hyphens and em dashes from both the title and the keyword.
 * interestsOf does the matching, matchesAny checks its result against a set of selected names, and
 * countsOf runs matchesAny once per interest over a feed pack. One title can hit several
 * interests, so the counts can add up to more than the pack size.
 */
package com.evvivio.android.ui.pages.onboarding

import com.evvivio.android.data.repository.RssRepository

/** 兴趣分类（常量数组 + 订阅源标题关键词匹配） */
val HB_INTERESTS: List<HbInterest> = listOf(
    HbInterest(
        no = "01", name = "科技新闻",
        keywords = listOf("爱范儿", "少数派", "极客公园", "OSCHINA"),
    ),
    HbInterest(
        no = "02", name = "商业财经",
        keywords = listOf(
            "钛媒体", "界面新闻: 商业", "虎嗅", "经济日报",
            "中国日报: 财经", "199IT", "界面新闻: 财经",
            "华尔街见闻", "福布斯", "新财富",
        ),
    ),
    HbInterest(
        no = "03", name = "深度报道",
        keywords = listOf(
            "中国日报: 时政", "光明日报", "南方周末-新闻",
            "中国日报: 专栏", "人民网-国内新闻", "求是网",
            "界面新闻: 新闻", "中国日报: 资讯", "南方周末-推荐",
            "纽约时报",
        ),
    ),
    HbInterest(no = "04", name = "产品设计", keywords = listOf("人人都是产品经理")),
    HbInterest(no = "05", name = "生活方式", keywords = listOf("机核", "博海拾贝")),
    HbInterest(no = "06", name = "独立博客", keywords = listOf("Hambook官方博客")),
)

/** 去掉空白、连字符和破折号，便于比对 */
private fun normalize(title: String): String =
    title.replace(Regex("[\\s\\-—]"), "")

/** 单个 feed title → 命中的兴趣名列表（normalize 后，title 包含任一关键词即命中） */
fun interestsOf(feedTitle: String): List<String> {
    // Both the title and each keyword are normalized, so the keyword "南方周末-新闻" also matches titles
    // written "南方周末 新闻" or "南方周末新闻".
    val s = normalize(feedTitle)
    // The result keeps the order of HB_INTERESTS and is empty when no keyword matches.
    return HB_INTERESTS.filter { interest ->
        interest.keywords.any { s.contains(normalize(it)) }
    }.map { it.name }
}

/** feed title 是否命中任一已选兴趣（名字） */
fun matchesAny(feedTitle: String, selected: Set<String>): Boolean =
    interestsOf(feedTitle).any { it in selected }

/** 各兴趣在 pack 中命中的订阅源数 */
fun countsOf(pack: List<RssRepository.FeedInfo>): Map<String, Int> =
    HB_INTERESTS.associate { interest ->
        interest.name to pack.count { matchesAny(it.title, setOf(interest.name)) }
    }
