package com.evvivio.android.data.offline

import android.content.Context
import com.evvivio.android.data.ai.AiSummaryCache
import com.evvivio.android.data.local.dao.ArticleSummaryDao
import com.evvivio.android.data.model.Article
import com.evvivio.android.data.model.ArticleSummary
import com.evvivio.android.data.remote.ArticleExtractor
import com.evvivio.android.data.remote.FullTextFetcher
import com.evvivio.android.data.repository.RssRepository
import com.evvivio.android.utils.HtmlText
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.CancellationException
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Kaydedilen makaleyi çevrimdışı okuma için hazırlar:
 *
 *  1) Tam metin yoksa orijinal sayfayı çekip çıkarılan içeriği depoya yazar.
 *  2) Bu makale için önbellekte yapay zekâ özeti varsa onun bir kopyasını veritabanına kaydeder.
 *
 * Kendi `CoroutineScope`'u var; çağıranın ekranı kapansa da iş yarıda kalmaz.
 */
@Singleton
class OfflineArticleSaver @Inject constructor(
    @ApplicationContext private val appContext: Context,
    private val fullTextFetcher: FullTextFetcher,
    private val rssRepository: RssRepository,
    private val articleSummaryDao: ArticleSummaryDao
) {
    /**
     * SupervisorJob keeps one failed save from cancelling the other saves running in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** İndirmeyi başlatır ve sonucu beklemez. */
    fun saveForOfflineAsync(article: Article) {
        scope.launch { saveForOffline(article) }
    }

    /** İşin tamamını bekleyerek çalıştırır; tam metin hazırsa `true`. */
    suspend fun saveForOffline(article: Article): Boolean {
        val contentReady = ensureFullText(article)
        // Runs even when the content step failed, so a cached summary is kept offline; the
        // returned value reflects only the content.
        saveSummarySnapshot(article)
        return contentReady
    }

    /** Tam metin yoksa sayfayı çekip çıkarmayı dener; okunabilir metin yoksa `false`. */
    suspend fun ensureFullText(article: Article): Boolean {
        if (hasFullText(article.content)) return true
        val link = article.link
        if (link.isBlank()) return false
        val html = try {
            fullTextFetcher.fetch(link)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return false
        // Extraction is CPU-bound parsing, so it runs on Default rather than the IO pool.
        val extracted = withContext(Dispatchers.Default) {
            try {
                ArticleExtractor.extract(html, link)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
        } ?: return false
        return try {
            rssRepository.updateArticleContent(article.id, extracted)
            true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Bu makale için önbellekte yapay zekâ özeti varsa onu özet satırı olarak kaydeder.
     * Özet yoksa hiçbir şey yapmaz.
     */
    private suspend fun saveSummarySnapshot(article: Article) {
        // With no cached summary this returns before touching the database.
        val text = AiSummaryCache.readSummary(appContext, article.linkMd5) ?: return
        try {
            articleSummaryDao.upsert(
                ArticleSummary(
                    linkMd5 = article.linkMd5,
                    summary = text,
                    updatedAt = System.currentTimeMillis()
                )
            )
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Özet kaydı best-effort; yazım hatası makale indirmeyi bozmasın.
        }
    }

    private fun hasFullText(content: String?): Boolean {
        if (content.isNullOrBlank()) return false
        // Length is measured after stripping markup, so tags don't count: 300 characters of text
        // inside heavy HTML is still too short and triggers a fetch.
        return HtmlText.toPlainText(content).length >= MIN_FULL_TEXT_CHARS
    }

    private companion object {
        // İçeriğin tam metin sayılması için gereken en az düz metin uzunluğu.
        const val MIN_FULL_TEXT_CHARS = 400
    }
}
