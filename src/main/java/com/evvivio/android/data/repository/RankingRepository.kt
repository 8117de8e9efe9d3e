package com.evvivio.android.data.repository

import com.evvivio.android.data.model.RankingResponse
import com.evvivio.android.data.model.RankingType
import com.evvivio.android.util.Resource

/**
 * 排行榜Repository接口
 */
interface RankingRepository {
    /**
     * 获取排行榜
     * @param type 排行类型
     * @param pageIndex 页码（从1开始）
     * @param pageSize 每页数量
     * @return Resource<RankingResponse>
     */
    suspend fun getRanking(
        type: RankingType,
        pageIndex: Int = 1,
        pageSize: Int = 20
    ): Resource<RankingResponse>

    /**
     * 刷新排行榜
     * @param type 排行类型
     * @param pageIndex 页码（从1开始）
     * @param pageSize 每页数量
     * @return Resource<RankingResponse>
     */
    suspend fun refreshRanking(
        type: RankingType,
        pageIndex: Int = 1,
        pageSize: Int = 20
    ): Resource<RankingResponse>

    /**
     * 上报阅读记录
     * @param url URL
     * @param md5 MD5值
     * @return Resource<Boolean>
     */
    suspend fun readingReport(
        url: String,
        md5: String
    ): Resource<Boolean>
}
