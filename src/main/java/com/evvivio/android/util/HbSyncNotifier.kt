/*
 * Posts the new-articles notification after a background sync. It creates the channel first, then
 * builds a notification that opens the app's launch activity when tapped.
 */
package com.evvivio.android.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** 后台同步完成后的「新文章」通知。 */
object HbSyncNotifier {
    private const val CHANNEL_ID = "hb_sync"
    private const val CHANNEL_NAME = "订阅更新"
    /**
     * One fixed ID, so each new notification replaces the previous one instead of stacking.
     */
    private const val NOTIFICATION_ID = 1001

    /** 通知「收到 [count] 篇新文章」；点按打开应用。用户关闭了通知时不发。 */
    fun notifyNewArticles(context: Context, count: Int) {
        val manager = NotificationManagerCompat.from(context)
        // When notifications are off it returns before creating the channel.
        if (!manager.areNotificationsEnabled()) return
        ensureChannel(context)
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        // With no launch intent the notification has no tap action; the request code is always 0.
        val contentIntent = launch?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("订阅已更新")
            .setContentText("收到 $count 篇新文章")
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // setAutoCancel removes the notification once it is tapped.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /** 创建通知渠道（已存在时系统忽略）。 */
    private fun ensureChannel(context: Context) {
        // IMPORTANCE_DEFAULT applies only when the channel is first created. Later calls do not
        // change a channel that already exists.
        val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }
}
