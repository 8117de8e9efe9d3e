/*
 * Room queries on the articles table, split between LiveData lists that re-emit whenever the table
 * changes and suspend one-shot reads and writes for coroutines. Articles are addressed by id or by
 * linkMd5, and feedId links each one to a feed. isRead and isFavorite are stored as 0/1 integers,
 * which filtering, bulk marking and cleanup all test. Inserts replace the whole row on a key
 * conflict, so a re-inserted article's flags overwrite the stored ones.
 */
package com.evvivio.android.data.local.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evvivio.android.data.model.Article

@Dao
interface ArticleDao {
    
    @Query("SELECT * FROM articles ORDER BY publishDate DESC")
    fun getAllArticles(): LiveData<List<Article>>

    /**
     * Pairs with getArticlesPaged: for 250 rows and a limit of 100, offsets 0, 100 and 200 cover
     * the table, and the last page holds 50 rows.
     */
    @Query("SELECT COUNT(*) FROM articles")
    suspend fun getArticlesCount(): Int

    /**
     * Paged article snapshot. Ordered by id for stable paging; avoids materializing
     * the whole table at once.
     */
    @Query("SELECT * FROM articles ORDER BY id LIMIT :limit OFFSET :offset")
    suspend fun getArticlesPaged(limit: Int, offset: Int): List<Article>
    
    @Query("SELECT * FROM articles WHERE feedId = :feedId ORDER BY publishDate DESC")
    fun getArticlesFromFeed(feedId: String): LiveData<List<Article>>
    
    /**
     * Booleans are stored as 0/1, so isRead = 0 selects unread rows.
     */
    @Query("SELECT * FROM articles WHERE isRead = 0 ORDER BY publishDate DESC")
    fun getUnreadArticles(): LiveData<List<Article>>

    // 从特定 RSS 源获取未读计数
    @Query("SELECT COUNT(*) FROM articles WHERE feedId = :feedId AND isRead = 0")
    suspend fun getUnreadCountForFeed(feedId: String): Int

    // 获取指定数量的最新未读 RSS 文章
    @Query("SELECT * FROM articles WHERE isRead = 0 AND feedId != '' AND feedId IS NOT NULL ORDER BY publishDate DESC LIMIT :limit")
    suspend fun getLatestUnreadArticles(limit: Int): List<Article>

    // 获取特定 feedId 的最新未读文章
    @Query("SELECT * FROM articles WHERE isRead = 0 AND feedId = :feedId ORDER BY publishDate DESC LIMIT :limit")
    suspend fun getLatestUnreadArticlesByFeedId(feedId: String, limit: Int): List<Article>
    
    @Query("SELECT * FROM articles WHERE isFavorite = 1 ORDER BY publishDate DESC")
    fun getFavoriteArticles(): LiveData<List<Article>>
    
    /**
     * Null when no row has this id.
     */
    @Query("SELECT * FROM articles WHERE id = :id")
    suspend fun getArticleById(id: String): Article?
    
    @Query("SELECT * FROM articles WHERE linkMd5 = :linkMd5")
    suspend fun getArticleByLinkMd5(linkMd5: String): Article?
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(article: Article)
    
    /**
     * Room runs the list insert in one transaction; an empty list writes nothing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(articles: List<Article>)
    
    @Update
    suspend fun update(article: Article)
    
    /**
     * Changes only isRead and leaves every other column as stored, unlike update or insert.
     */
    @Query("UPDATE articles SET isRead = :read WHERE id = :articleId")
    suspend fun setRead(articleId: String, read: Boolean)

    @Query("UPDATE articles SET isRead = :read WHERE linkMd5 = :linkMd5")
    suspend fun setReadByLinkMd5(linkMd5: String, read: Boolean)
    
    @Query("UPDATE articles SET isFavorite = :favorite WHERE id = :articleId")
    suspend fun setFavorite(articleId: String, favorite: Boolean)
    
    @Query("UPDATE articles SET content = :content WHERE id = :id")
    suspend fun updateContent(id: String, content: String?)
    
    @Query("UPDATE articles SET publishDate = :publishDate WHERE id = :id")
    suspend fun updatePublishDate(id: String, publishDate: Long)
    
    @Query("DELETE FROM articles WHERE id = :id")
    suspend fun deleteById(id: String)
    
    @Delete
    suspend fun delete(article: Article)
    
    /**
     * Deletes the feed's favorites too, unlike deleteOlderThan.
     */
    @Query("DELETE FROM articles WHERE feedId = :feedId")
    suspend fun deleteAllFromFeed(feedId: String)
    
    @Query("UPDATE articles SET isRead = 1 WHERE feedId = :feedId")
    suspend fun setAllReadInFeed(feedId: String)
    
    // 检查 linkMd5 是否存在
    @Query("SELECT EXISTS(SELECT 1 FROM articles WHERE linkMd5 = :linkMd5)")
    suspend fun articleExistsByLinkMd5(linkMd5: String): Boolean
    
    // 搜索文章（使用 LIKE 查询）
    @Query("""
        SELECT * FROM articles 
        WHERE (:query IS NULL OR :query = '') 
        OR (title LIKE ('%' || :query || '%') 
        OR textContent LIKE ('%' || :query || '%') 
        OR author LIKE ('%' || :query || '%'))
        ORDER BY publishDate DESC
    """)
    /**
     * A null or empty query makes the first condition true and returns every article. Otherwise it
     * is a substring match on title, textContent or author, and any % or _ typed in the query acts
     * as a LIKE wildcard.
     */
    fun searchArticles(query: String?): LiveData<List<Article>>

    /**
     * Non-observed keyword search, queried on demand rather than through a LiveData observer.
     */
    @Query("""
        SELECT * FROM articles
        WHERE (:query IS NULL OR :query = '')
        OR title LIKE ('%' || :query || '%')
        OR textContent LIKE ('%' || :query || '%')
        OR author LIKE ('%' || :query || '%')
        ORDER BY publishDate DESC
        LIMIT :limit
    """)
    suspend fun searchArticlesOnce(query: String?, limit: Int): List<Article>
    
    // 搜索收藏文章
    @Query("""
    SELECT * FROM articles 
    WHERE isFavorite = 1 
    AND (:query IS NULL OR 
         (title LIKE ('%' || :query || '%') OR 
          content LIKE ('%' || :query || '%') OR 
          author LIKE ('%' || :query || '%')))
    ORDER BY publishDate DESC
    LIMIT :limit
""")
    /**
     * Unlike the searches above, an empty string is not match-all here: it yields LIKE '%%', which
     * matches any non-null column, so favorites whose title, content and author are all null drop
     * out. This search also looks in content instead of textContent.
     */
    fun searchFavoriteArticles(query: String?, limit: Int): LiveData<List<Article>>

    
    // 清理旧文章（保留收藏和最近的文章）
    @Query("DELETE FROM articles WHERE isFavorite = 0 AND publishDate < :cutoff")
    suspend fun deleteOlderThan(cutoff: Long): Int

    // 清理所有已读但未收藏的文章
    @Query("DELETE FROM articles WHERE isRead = 1 AND isFavorite = 0")
    suspend fun deleteAllReadUnfavorited(): Int
}
