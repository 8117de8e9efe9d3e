/*
 * Gives ArticleExtractor a page whose container holds long prose, a figure and a hot-list block,
 * and checks that the image stays while the list text is dropped.
 */
package com.evvivio.android.data.remote

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ArticleExtractorTest {
    /**
     * The sentence repeated three times gives each paragraph enough text for its container to
     * score.
     */
    private val prose = "这是一段足够长的正文，用来让容器得分，句子之间有逗号，也有句号。".repeat(3)

    @Test
    fun chromeHintsGoButWordsThatMerelyContainThemStay() {
        val html = """<html><body><div class="post-body">
            <p>$prose</p><figure class="photo"><img src="a.jpg"><figcaption>图一</figcaption></figure>
            <p>$prose</p><div class="hot-list"><p>热门文章列表</p></div><p>$prose</p>
            </div></body></html>"""
        val body = ArticleExtractor.extract(html, "https://feeds.example/a.html")!!
        assertTrue(body, "a.jpg" in body)
        assertFalse(body, "热门文章列表" in body)
    }
}
