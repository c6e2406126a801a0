/*
 * Builds the progress notification anew on each updateProgress call under the given id. Repeated
 * calls with one id therefore replace the same notification, and removeNotification cancels it by
 * that id.
 */
package com.dh.usdk.module.download

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.dh.ulibrary.UsdkInfoManager

/** The download's progress notification. */
object NotificationModule {
    private const val CHANNEL_ID = "udownload"

    private fun manager(context: Context) =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    fun updateProgress(context: Context, id: Int, progress: Int, content: String) {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On O and later a notification needs a channel. Re-creating an existing channel
            // leaves it in place, so each update may do it.
            manager(context).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, context.getString(R.string.udownload_channel_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(context)
        }
        // The bar runs out of 100, so progress is a percentage. setOnlyAlertOnce keeps later
        // updates silent, and setOngoing stops the user from swiping the notification away.
        val notification = builder.setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
            .setContentText(content)
            .setProgress(100, progress, false)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .build()
        manager(context).notify(id, notification)
    }

    fun removeNotification(id: Int) {
        // Takes its context from UsdkInfoManager's stored activity rather than a parameter, so
        // that activity must be set.
        manager(UsdkInfoManager.instance.activity.applicationContext).cancel(id)
    }
}
