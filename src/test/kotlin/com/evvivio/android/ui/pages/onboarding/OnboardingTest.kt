/*
 * Checks onboarding after a first sign-in: interests picked on one step decide the sources
 * recommended on the next, and finishing stores only the ticked ones. @Before first waits for the
 * first start's default import, then deletes every feed, so the feeds stored at the end come only
 * from onboarding. onboarding() opens the activity and waits for its interests to load. finish()
 * completes it, waits for HbOnboardingPrefs to record that, asserts MainActivity was started, and
 * returns the stored feed URLs.
 */
package com.evvivio.android.ui.pages.onboarding

import android.app.Activity
import android.content.Intent
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.HbOnboardingPrefs
import com.evvivio.android.MainActivity
import com.evvivio.android.OnboardingActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J10, J11: after a first sign-in, interests are chosen, recommended sources imported from the stubs, and the app entered. */
@RunWith(AppTestRunner::class)
@Config(qualifiers = "w360dp-h1200dp")
class OnboardingTest {
    private val app get() = AppDriver.app
    private val repo get() = (app as EvvivioApplication).rssRepository
    private fun texts(a: Activity) = AppDriver.screenTexts(a)

    /** The user has unsubscribed the default pack that the first start imported, so the import is what subscribes. */
    @Before
    fun noFeeds() = runBlocking {
        // Settles in 500 steps, for up to 120 rounds, while fewer than 27 feeds are stored. This
        // lets the first start's import land before every feed is deleted.
        repeat(120) { if (repo.getAllFeedsSync().size < 27) AppDriver.settle(500) }
        repo.getAllFeedsSync().forEach { repo.deleteFeed(it.id) }
    }

    /** Onboarding once its interests have loaded from the pack. */
    private fun onboarding() = AppDriver.open(Intent(app, OnboardingActivity::class.java)).also { assertTrue(AppDriver.waitFor(it, "01")) }

    private fun finish(a: Activity): List<String> {
        AppDriver.click(a, "完成，开始阅读")
        // Waits up to 50 rounds for the done flag. The next line then consumes the started intent,
        // which must be MainActivity.
        repeat(50) { if (!HbOnboardingPrefs.isDone(app)) AppDriver.settle(300) }
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
        return runBlocking { repo.getAllFeedsSync().map { it.feedUrl } }
    }

    @Test
    fun threeInterestsThenImportTheTickedSources() {
        val a = onboarding()
        AppDriver.click(a, "产品设计")
        AppDriver.click(a, "生活方式")
        AppDriver.click(a, "下一步")
        assertTrue("选择\n你的兴趣" in texts(a))
        AppDriver.click(a, "独立博客")
        AppDriver.click(a, "下一步")
        assertTrue(AppDriver.waitFor(a, "为你推荐\n这些源"))
        // filter keeps screen order and setOf keeps insertion order. The sources must therefore
        // appear exactly as listed in SOURCES, not just all be present.
        assertEquals(SOURCES.toList(), texts(a).filter { it in SOURCES })
        // One click on each source, then finish. The test expects onboarding to stay not done
        // after this.
        SOURCES.forEach { AppDriver.click(a, it) }
        AppDriver.click(a, "完成，开始阅读")
        assertFalse(HbOnboardingPrefs.isDone(app))
        AppDriver.click(a, "人人都是产品经理")
        AppDriver.click(a, "Hambook官方博客")
        // Compares hosts rather than full URLs, so only the two ticked sources may be stored,
        // whatever their paths.
        assertEquals(setOf("www.woshipm.com", "blog.evvivio.example"), finish(a).map { android.net.Uri.parse(it).host }.toSet())
    }

    /** A turn of the phone on the sources step keeps the step and the interests picked. */
    @Test
    fun recreatedOnTheSourcesStepKeepsThePickedInterests() {
        // Built with a controller rather than AppDriver.open so that recreate() can destroy and
        // rebuild the same activity.
        val c = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        assertTrue(AppDriver.waitFor(c.get(), "01"))
        listOf("产品设计", "生活方式", "独立博客", "下一步").forEach { AppDriver.click(c.get(), it) }
        assertTrue(AppDriver.waitFor(c.get(), "为你推荐\n这些源"))
        c.recreate()
        assertTrue(texts(c.get()).toString(), AppDriver.waitFor(c.get(), "为你推荐\n这些源"))
        assertEquals(SOURCES.toList(), texts(c.get()).filter { it in SOURCES })
    }

    @Test
    fun skipRecommendsTheWholePack() {
        val a = onboarding()
        AppDriver.click(a, "跳过")
        assertTrue(texts(a).toString(), AppDriver.waitFor(a, "为你推荐\n这些源"))
        // Skipping must subscribe exactly the repository's default pack, compared as sets of feed
        // URLs.
        val pack = runBlocking { repo.getDefaultFeedInfos() }.map { it.feedUrl }.toSet()
        assertEquals(pack, finish(a).toSet())
    }

    /**
     * Shared by both tests that reach the sources step.
     */
    private companion object {
        val SOURCES = setOf("人人都是产品经理", "机核", "博海拾贝", "Hambook官方博客")
    }
}
