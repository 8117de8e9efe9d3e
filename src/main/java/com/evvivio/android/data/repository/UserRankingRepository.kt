/*
 * Holds an in-memory current user and serves it, plus a fixed ranking list, through suspend
 * functions. Each of them switches to Dispatchers.IO, waits a fixed delay and wraps its result in
 * Resource.Success. updateUser and upgradeToPremium replace the shared currentUser field, and
 * because the class is a singleton, later calls see the replaced user. The ranking methods copy
 * that user's id, username, avatar and bio. getPeriodDescription is synchronous and only builds a
 * date label pair for a RankingPeriod.
 */
package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RankingUser
import com.evvivio.android.data.model.User
import com.evvivio.android.util.Resource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton

/**
 * 用户和排行榜相关仓库
 */
@Singleton
class UserRankingRepository @Inject constructor() {

    // 模拟当前登录用户
    private var currentUser = User(
        id = UUID.randomUUID().toString(),
        username = "漫步云端",
        avatarUrl = null,
        bio = "阅读爱好者",
        tag = "阅读爱好者",
        isPremium = false,
        points = 328,
        articlesRead = 42,
        readingStreak = 96,
        joinDate = System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000
    )

    /**
     * 获取当前用户信息
     */
    suspend fun getCurrentUser(): Resource<User> = withContext(Dispatchers.IO) {
        // 模拟网络延迟
        delay(500)
        // updateUser and upgradeToPremium assign a new value to the field, so a result already
        // returned keeps the user it had.
        Resource.Success(currentUser)
    }

    /**
     * 更新用户信息
     */
    suspend fun updateUser(user: User): Resource<User> = withContext(Dispatchers.IO) {
        // 模拟网络延迟
        delay(500)
        // The passed user replaces the stored one wholesale, including its id, so ranking entries
        // built afterwards carry the new id.
        currentUser = user
        Resource.Success(currentUser)
    }

    /**
     * 升级为高级用户
     */
    suspend fun upgradeToPremium(): Resource<User> = withContext(Dispatchers.IO) {
        // 模拟网络延迟
        delay(1000)
        // copy keeps every other field and only sets isPremium, so repeated calls change nothing
        // further.
        currentUser = currentUser.copy(isPremium = true)
        Resource.Success(currentUser)
    }

    /**
     * 获取排行榜数据
     */
    suspend fun getRankings(period: RankingPeriod = RankingPeriod.MONTHLY): Resource<List<RankingUser>> =
        withContext(Dispatchers.IO) {
            // 模拟网络延迟
            delay(1000)
            
            // 模拟排行榜数据
            val rankings = listOf(
                RankingUser(
                    id = "1",
                    username = "林晓风",
                    avatarUrl = "https://via.placeholder.com/100/2D88FF/FFFFFF/?text=L",
                    bio = "热爱阅读，探索未知",
                    points = 3726,
                    rank = 1
                ),
                RankingUser(
                    id = "2",
                    username = "张明",
                    avatarUrl = "https://via.placeholder.com/100/333333/FFFFFF/?text=Z",
                    bio = "科技爱好者",
                    points = 3154,
                    rank = 2
                ),
                RankingUser(
                    id = "3",
                    username = "王思思",
                    avatarUrl = "https://via.placeholder.com/100/8a70ff/FFFFFF/?text=W",
                    bio = "知识分享者",
                    points = 2891,
                    rank = 3
                ),
                RankingUser(
                    id = "4",
                    username = "李子明",
                    avatarUrl = "https://via.placeholder.com/100/FF6600/FFFFFF/?text=L",
                    bio = "文学创作者",
                    points = 2547,
                    rank = 4
                ),
                RankingUser(
                    id = "5",
                    username = "陈小雨",
                    avatarUrl = "https://via.placeholder.com/100/66CCFF/FFFFFF/?text=C",
                    bio = "设计师 | UI/UX",
                    points = 2105,
                    rank = 5
                ),
                RankingUser(
                    id = "6",
                    username = "黄欣",
                    avatarUrl = "https://via.placeholder.com/100/33CC99/FFFFFF/?text=H",
                    bio = "程序开发者",
                    points = 1872,
                    rank = 6
                ),
                RankingUser(
                    id = "7",
                    username = "宋明远",
                    avatarUrl = "https://via.placeholder.com/100/FF66CC/FFFFFF/?text=S",
                    bio = "互联网分析师",
                    points = 1567,
                    rank = 7
                ),
                RankingUser(
                    id = "8",
                    username = "杨天",
                    avatarUrl = "https://via.placeholder.com/100/FFCC33/FFFFFF/?text=Y",
                    bio = "热爱学习与分享",
                    points = 1328,
                    rank = 8
                ),
                // 当前用户
                RankingUser(
                    id = currentUser.id,
                    username = currentUser.username,
                    avatarUrl = currentUser.avatarUrl,
                    bio = currentUser.bio,
                    points = 986,
                    rank = 12
                )
            )
            
            // The list is already in rank order. The current user's row comes last with 986 points
            // and rank 12, both fixed here rather than taken from currentUser.points, so the ranks
            // jump from 8 to 12.
            Resource.Success(rankings)
        }

    /**
     * 获取排行榜时间段描述
     */
    fun getPeriodDescription(period: RankingPeriod): Pair<String, String> {
        val dateFormat = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        
        return when (period) {
            RankingPeriod.MONTHLY -> {
                val now = Date()
                val calendar = Calendar.getInstance().apply { time = now }
                // Moving to day 1 before adding a month keeps Calendar from clamping, since every
                // month has a day 1; from the 31st, adding a month could land on a shorter month's
                // last day.
                calendar.set(Calendar.DAY_OF_MONTH, 1)
                val startDate = dateFormat.format(calendar.time)
                
                calendar.add(Calendar.MONTH, 1)
                // One month past day 1 is the first day of the next month, and stepping back a day
                // gives this month's last day: 30 in a 30-day month, 28 or 29 in February, and 31
                // for December after rolling back from January.
                calendar.add(Calendar.DAY_OF_MONTH, -1)
                val endDate = dateFormat.format(calendar.time)
                
                startDate to endDate
            }
            // Only the first element holds text here; the second is empty because there is no end
            // date.
            RankingPeriod.ALL_TIME -> "所有时间" to ""
        }
    }
    
    /**
     * 获取当前用户的排名
     */
    suspend fun getUserRanking(): Resource<RankingUser> = withContext(Dispatchers.IO) {
        // 模拟网络延迟
        delay(800)
        
        // Uses the same fixed points and rank as the current user's row in getRankings, so both
        // results agree only while the two sets of literals match.
        val userRanking = RankingUser(
            id = currentUser.id,
            username = currentUser.username,
            avatarUrl = currentUser.avatarUrl,
            bio = currentUser.bio,
            points = 986,
            rank = 12
        )
        
        Resource.Success(userRanking)
    }
    
    /**
     * 排行榜时间段
     */
    enum class RankingPeriod {
        /**
         * MONTHLY is getRankings' default and the only period for which getPeriodDescription
         * computes a date range.
         */
        MONTHLY,
        ALL_TIME
    }
}
