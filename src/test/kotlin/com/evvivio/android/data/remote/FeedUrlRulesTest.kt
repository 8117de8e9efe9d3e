/*
 * Checks two URL helpers. alternateFeedUrl toggles the www prefix of http and https addresses and
 * returns null for other schemes. isFeedUrlProblem accepts the HTML-page error and 404 or 403
 * messages, but not a 500 or null.
 */
package com.evvivio.android.data.remote

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class FeedUrlRulesTest {
    @Test
    fun alternateFeedUrlTogglesWwwAndKeepsTheScheme() {
        assertEquals("https://example.org/feed", alternateFeedUrl("https://www.example.org/feed"))
        assertEquals("http://www.example.org/rss", alternateFeedUrl("http://example.org/rss"))
        assertNull(alternateFeedUrl("ftp://example.org/feed"))
    }

    @Test
    fun onlyHtmlPagesAndGoneOrForbiddenAddressesAreFeedUrlProblems() {
        assertTrue(isFeedUrlProblem(HTML_NOT_FEED_ERROR))
        assertTrue(isFeedUrlProblem("HTTP 404 Not Found"))
        assertTrue(isFeedUrlProblem("HTTP 403"))
        assertFalse(isFeedUrlProblem("HTTP 500"))
        assertFalse(isFeedUrlProblem(null))
    }
}
