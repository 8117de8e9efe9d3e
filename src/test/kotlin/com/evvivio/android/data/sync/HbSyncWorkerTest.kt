/*
 * Runs the periodic sync worker through WorkManager's test driver with the app's own
 * configuration, with the network faked as cellular and sync notifications on. One feed is added
 * and a sixty-day-old article is inserted. The local run() then fires the work and waits until it
 * is enqueued again with a new schedule time. Three runs are checked in order: one held back on
 * mobile data, one allowed after Wi-Fi-only is turned off, and one started too soon after the
 * last.
 */
package com.evvivio.android.data.sync

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.evvivio.android.AppDriver
import com.evvivio.android.AppTestRunner
import com.evvivio.android.EvvivioApplication
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.prefs.HbSettings
import com.evvivio.stubs.StubServer
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** J03: the periodic sync run by WorkManager's test driver through the app's worker factory, on the stubs. */
@RunWith(AppTestRunner::class)
class HbSyncWorkerTest {
    private val app get() = EvvivioApplication.instance
    private val tech = "https://feeds.example/tech.xml"

    /**
     * Searches by the title, then requires an exact title match, so a partial hit on another
     * article does not count.
     */
    private fun has(title: String) = runBlocking { app.rssRepository.searchArticlesOnce(title) }.any { it.title == title }

    @Test
    fun syncsPurgesNotifiesRetriesOffWifiAndSkipsARecentRun() {
        StubServer.reset()
        // The test WorkManager is initialised with the app's configuration, so the worker is built
        // by the app's factory.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, app.workManagerConfiguration)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // On metered mobile data.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        // Gives the active network internet capability and cellular transport, with no Wi-Fi.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        HbSettings.setSyncNotify(app, true)
        runBlocking {
            app.rssRepository.addFeed("", tech)
            // The old article is dated sixty days back (60 × 86 400 000 ms), and the later
            // successful run must have removed it.
            val old = Date(System.currentTimeMillis() - 60 * 86_400_000L)
            app.rssRepository.articleDao.insert(Article("old", null, "Old one", null, null, link = "https://x.example/old", linkMd5 = "old", publishDate = old))
        }
        // reschedule enqueues the unique work "hb_periodic_sync" that work() looks up.
        HbSyncScheduler.reschedule(app)
        fun work() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("hb_periodic_sync").get().single()
        /** Lets the driver start a run and waits until it ends and the work is enqueued again. */
        fun run() {
            // The schedule time from before the run serves as the marker: it changes only once the
            // run has ended and the work is enqueued again.
            val before = work().nextScheduleTimeMillis
            driver.setAllConstraintsMet(work().id)
            driver.setPeriodDelayMet(work().id)
            // Settles 200 ms per round while the time is unchanged or the work is not ENQUEUED,
            // for at most 600 rounds (about two minutes).
            repeat(600) { work().let { if (it.nextScheduleTimeMillis == before || it.state != WorkInfo.State.ENQUEUED) AppDriver.settle(200) } }
            assertNotEquals(before, work().nextScheduleTimeMillis)
        }

        StubServer.addFeedItem(tech, "Fresh from the stub", "https://feeds.example/articles/worker-fresh.html", "<p>new</p>")
        // Wi-Fi only on mobile data: no background data, the run is retried.
        run()
        // The run held back on mobile data counts as one attempt and brings in no new article.
        assertEquals(1, work().runAttemptCount)
        assertEquals(false, has("Fresh from the stub"))

        // Turning Wi-Fi-only off and rescheduling lets the next run fetch over cellular.
        HbSettings.setWifiOnly(app, false)
        HbSyncScheduler.reschedule(app)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        run()
        assertEquals(true, has("Fresh from the stub"))
        // The same run purged the sixty-day-old article and posted exactly one notification, whose
        // text matches the new-article count pattern.
        assertNull(runBlocking { app.rssRepository.articleDao.getArticleById("old") })
        val text = nm.allNotifications.single().extras.getString("android.text").orEmpty()
        assertEquals(true, Regex("收到 \\d+ 篇新文章").matches(text))

        // A second run within five minutes of the first is skipped.
        StubServer.addFeedItem(tech, "Second from the stub", "https://feeds.example/articles/worker-second.html", "<p>new</p>")
        // This third run comes within five minutes of the successful one, so its new stub item is
        // not fetched.
        run()
        assertEquals(false, has("Second from the stub"))
    }
}
