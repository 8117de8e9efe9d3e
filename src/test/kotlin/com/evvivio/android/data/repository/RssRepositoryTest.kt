/*
 * Runs RssRepository against an in-memory Room database and an OkHttp client that records every
 * response code, with feeds fetched from StubServer, which setUp starts and resets before each
 * test. The tests cover adding and syncing one feed; reading, favouriting, searching and purging;
 * the errors of bad feeds; the bundled default pack; and ArticleBufferManager over the same
 * repository. The unread count stored on the feed row is checked after each change that moves it.
 */
package com.evvivio.android.data.repository

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evvivio.android.data.cache.ArticleBufferManager
import com.evvivio.android.data.local.EvvivioDatabase
import com.evvivio.android.data.local.HbFeedLogos
import com.evvivio.android.data.model.RssFeed
import com.evvivio.android.data.remote.RssService
import com.evvivio.android.util.MD5Util
import com.evvivio.android.util.Resource
import com.evvivio.stubs.StubServer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.evvivio.android.AppTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** RssRepository on an in-memory Room database, fetching feeds from the stub server. */
@RunWith(AppTestRunner::class)
@Config(application = android.app.Application::class)
class RssRepositoryTest {
    private val tech = "https://feeds.example/tech.xml"
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Filled by the network interceptor, which runs on OkHttp's threads, hence the copy-on-write
     * list. A test clears it just before the call whose requests it checks.
     */
    private val codes = CopyOnWriteArrayList<Int>()
    private lateinit var db: EvvivioDatabase
    private lateinit var repo: RssRepository

    @Before
    fun setUp() {
        StubServer.start()
        // start and then reset run before every test, so each test begins with the stub in the
        // same state.
        StubServer.reset()
        // allowMainThreadQueries lets the runBlocking tests and the LiveData observers query the
        // database from the test thread.
        db = Room.inMemoryDatabaseBuilder(ctx, EvvivioDatabase::class.java).allowMainThreadQueries().build()
        // A network interceptor sees the response as sent on the wire, so a 304 to a conditional
        // request is recorded as 304.
        val client = OkHttpClient.Builder()
            .addNetworkInterceptor { chain -> chain.proceed(chain.request()).also { codes += it.code } }
            .build()
        // Both DAOs come from the same in-memory database, which tearDown closes after each test.
        repo = RssRepository(ctx, db.rssFeedDao(), db.articleDao(), RssService(client))
    }

    @After
    fun tearDown() = db.close()

    /**
     * Observes forever so the LiveData becomes active, then idles the main looper up to 500 times
     * with 10 ms sleeps (about five seconds) and returns the first non-null value. The observer is
     * never removed, and the call fails with "no value" on timeout.
     */
    private fun <T> LiveData<T>.await(): T {
        observeForever { }
        repeat(500) { ShadowLooper.idleMainLooper(); value?.let { return it }; Thread.sleep(10) }
        error("no value")
    }

    /**
     * single() fails unless exactly one feed is stored, which these tests guarantee by adding only
     * the tech feed.
     */
    private suspend fun techFeed(): RssFeed = repo.getAllFeedsSync().single()

    @Test
    fun addedFeedSyncsConditionallyAndStoresOnlyNewArticles() = runBlocking {
        // Adding the tech feed stores its three items; a second add of the same URL is refused
        // with an Error.
        assertEquals(Resource.Success(3), repo.addFeed("Tech", tech))
        val feed = techFeed()
        assertEquals(MD5Util.generateMD5(tech), feed.urlMd5)
        assertEquals(3, feed.unreadCount)
        assertTrue(repo.addFeed("Tech", tech) is Resource.Error)

        // After the list is cleared, a sync with nothing new must make exactly one request,
        // answered with 304, and report zero new articles.
        codes.clear()
        assertEquals(Resource.Success(0), repo.synchronizeFeed(feed.id))
        assertEquals(listOf(304), codes)

        StubServer.addFeedItem(tech, "Fresh", "https://feeds.example/articles/fresh.html", "<p>new</p>")
        // One new stub item gives Success(1); the immediate repeat stores nothing, leaving four
        // articles, all four unread.
        assertEquals(Resource.Success(1), repo.synchronizeFeed(feed.id))
        assertEquals(Resource.Success(0), repo.synchronizeFeed(feed.id))
        assertEquals(4, repo.getArticlesCount())
        assertEquals(4, techFeed().unreadCount)
        val fresh = repo.getArticleByLinkMd5(MD5Util.generateMD5("https://feeds.example/articles/fresh.html"))
        assertEquals("Fresh", fresh?.title)
    }

    @Test
    fun readFavouriteSearchAndPurgeKeepUnreadCounts() = runBlocking {
        repo.addFeed("Tech", tech)
        val feed = techFeed()
        // Destructures the three latest unread articles in the order newest, middle, oldest, as
        // the names assume.
        val (newest, middle, oldest) = repo.getLatestUnreadArticles(10)

        repo.markArticleAsRead(newest.id)
        assertEquals(2, repo.getUnreadCountForFeed(feed.id))
        assertEquals(2, techFeed().unreadCount)

        // Favouriting and then unfavouriting the middle article leaves only the oldest in
        // favourites, and "battery" finds one favourite.
        repo.toggleArticleFavorite(oldest.id, true)
        repo.toggleArticleFavorite(middle.id, true)
        repo.toggleArticleFavorite(middle.id, false)
        assertEquals(listOf(oldest.id), repo.getFavoriteArticles().await().map { it.id })
        assertEquals(1, repo.searchFavoriteArticles("battery").await().size)

        // "signal" is only in the body text of the middle article
        assertEquals(listOf(middle.id), repo.searchArticlesOnce("signal").map { it.id })

        // items are 0 h, ~26 h and ~52 h old; favourites survive the purge
        assertEquals(0, repo.purgeExpiredArticles(0))
        // With 0 nothing is purged. With 1 only the middle article goes: the newest is too young
        // and the oldest is a favourite. That leaves two articles, and the oldest is the only
        // unread one.
        assertEquals(1, repo.purgeExpiredArticles(1))
        assertEquals(2, repo.getArticlesCount())
        assertEquals(1, techFeed().unreadCount)

        // Marking the feed read zeroes its count. deleteReadUnfavoritedArticles then removes the
        // newest, so an empty search returns only the favourite oldest article.
        repo.markAllArticlesReadInFeed(feed.id)
        assertEquals(0, techFeed().unreadCount)
        assertEquals(1, repo.deleteReadUnfavoritedArticles())
        assertEquals(listOf(oldest.id), repo.searchArticlesOnce("").map { it.id })
    }

    @Test
    fun htmlPageOrMissingFeedIsReportedAndNotStored() = runBlocking {
        // An HTML page is rejected with a message naming a web page and a missing feed with one
        // naming 404; neither leaves a feed stored.
        val page = repo.addFeed("Page", "https://feeds.example/page.html") as Resource.Error
        assertTrue(page.message.contains("网页"))
        val missing = repo.addFeed("Missing", "https://feeds.example/missing.xml") as Resource.Error
        assertTrue(missing.message.contains("404"))
        assertFalse(repo.hasFeeds())

        // a stored feed whose server fails keeps the error as its health
        val url = "https://feeds.example/error.xml"
        // Inserted straight through the DAO, so the failing feed exists without passing addFeed's
        // checks.
        db.rssFeedDao().insert(RssFeed("e", "Error", null, url, MD5Util.generateMD5(url), null, null))
        val sync = repo.synchronizeFeed("e") as Resource.Error
        // The sync's error message is saved as the feed's lastError, and no article is stored.
        assertEquals(sync.message, repo.getFeedById("e")?.lastError)
        assertEquals(0, repo.getArticlesCount())

        // a sync batch reports that feed's failure as an error, not as a sync of nothing
        val feed = repo.getFeedById("e")!!
        val events = mutableListOf<RssRepository.SyncProgress>()
        // Calls syncFeedBatch directly with fresh counters and mutex inside coroutineScope, so the
        // batch has finished before events is read; the collector keeps every progress value
        // emitted.
        coroutineScope { syncFeedBatch(listOf(feed), repo, AtomicInteger(), AtomicInteger(), Mutex(), FlowCollector { events += it }, listOf(feed)) }
        // The only event is an Error carrying the feed's title and the same message as the direct
        // sync.
        assertEquals(listOf(RssRepository.SyncProgress.Error("Error", sync.message)), events)
    }

    @Test
    fun defaultPackImportsEveryBundledFeedOnceAndSyncsAll() = runBlocking {
        val pack = repo.getDefaultFeedInfos()
        // The distinct URLs in the pack that have a bundled logo number 27.
        assertEquals(27, pack.map { it.feedUrl }.filter { HbFeedLogos.uriFor(it) != null }.toSet().size)

        // The first import ends in Complete(27), with every feed synced to unread articles; a
        // second import adds none.
        val progress = repo.loadDefaultFeeds().toList()
        assertEquals(RssRepository.ImportProgress.Complete(27), progress.last())
        assertEquals(27, repo.getAllFeedsSync().count { it.unreadCount > 0 })
        val again = repo.loadDefaultFeeds().toList()
        assertEquals(RssRepository.ImportProgress.Complete(0), again.last())

        // The first claim on the full-sync slot succeeds and a second within the 300 000 window is
        // refused; syncAllRssFeeds then finds nothing new.
        assertTrue(repo.tryAcquireFullSyncSlot(300_000))
        assertFalse(repo.tryAcquireFullSyncSlot(300_000))
        assertEquals(Resource.Success(0), repo.syncAllRssFeeds())
    }

    @Test
    fun bufferReportsEmptyThenServesStoredArticlesAfterReload() = runBlocking {
        // The buffer gets its own plain client; initialize on an empty database reports Empty.
        val buffer = ArticleBufferManager(repo, RssService(OkHttpClient()), ctx)
        buffer.initialize()
        assertEquals(ArticleBufferManager.BufferState.Empty, buffer.bufferState.value)

        repo.addFeed("Tech", tech)
        // After the feed is added, reloadContent refills the buffer. The test waits up to 1000 for
        // the first load, then checks Ready and the three articles from activateFeed(null).
        buffer.reloadContent()
        assertTrue(buffer.tryWaitForInitialLoad(1000))
        assertEquals(ArticleBufferManager.BufferState.Ready, buffer.bufferState.value)
        assertEquals(3, buffer.activateFeed(null).size)
        assertEquals(3, buffer.cachedArticlesCopy.size)
    }
}
