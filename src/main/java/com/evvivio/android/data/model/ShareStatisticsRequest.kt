package com.evvivio.android.data.model

import com.google.gson.annotations.SerializedName

/**
 * 分享统计数据上报请求实体类
 */
data class ShareStatisticsRequest(
    @SerializedName("userId")
    val userId: Long,  // 用户ID
    
    @SerializedName("invitationCode")
    val invitationCode: String,  // 邀请码
    
    @SerializedName("shareChannel")
    val shareChannel: String,  // 分享渠道
    
    @SerializedName("shareTime")
    val shareTime: Long,  // 分享时间
    
    @SerializedName("deviceType")
    val deviceType: String  // 设备类型
)
