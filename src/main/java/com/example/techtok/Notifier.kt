/*
 * Creates the three notification channels, builds the low-priority ongoing notice used by
 * SyncService, and posts message notifications. Every notification opens MainActivity through the
 * same PendingIntent. startServiceIfNeeded and stopService start and stop SyncService, and
 * starting is gated by AppSettings.bgNotifications.
 */
package com.example.techtok

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/** Notification channels, the background service's ongoing notice and the message notifications. */
object Notifier {
    /**
     * The channel id shared by ensureChannels and ongoing.
     */
    private const val SERVICE = "service"

    /**
     * Can be called on every start. A channel whose id already exists keeps the importance it was
     * created with.
     */
    fun ensureChannels(ctx: Context) {
        NotificationManagerCompat.from(ctx).createNotificationChannels(listOf(
            NotificationChannel("messages", "Сообщения", NotificationManager.IMPORTANCE_HIGH),
            NotificationChannel("system", "Уведомления", NotificationManager.IMPORTANCE_DEFAULT),
            NotificationChannel(SERVICE, "Фоновая работа", NotificationManager.IMPORTANCE_MIN),
        ))
    }

    // Tapping a notification opens the app.
    private fun openApp(ctx: Context) = PendingIntent.getActivity(ctx, 0,
        Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * Posted on the MIN-importance channel, so the notice stays as unobtrusive as the system
     * allows.
     */
    fun ongoing(ctx: Context): Notification = NotificationCompat.Builder(ctx, SERVICE)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("TechTok")
        .setContentText("Следим за новыми сообщениями")
        .setOngoing(true)
        .setContentIntent(openApp(ctx))
        .build()

    /**
     * Channel must be one of the ids created in ensureChannels. Posting again with the same id
     * replaces the earlier notification.
     */
    fun show(ctx: Context, id: Int, title: String, text: String, channel: String) {
        val n = NotificationCompat.Builder(ctx, channel)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx))
            .build()
        // Auto-cancel removes the notification once it is tapped.
        NotificationManagerCompat.from(ctx).notify(id, n)
    }

    /** Starts SyncService in the foreground while background notifications are on. */
    fun startServiceIfNeeded(ctx: Context) {
        if (!AppSettings.bgNotifications) return
        // The system may refuse a foreground start from the background; the service then waits for the next sign-in.
        runCatching { ContextCompat.startForegroundService(ctx, Intent(ctx, SyncService::class.java)) }
    }

    fun stopService(ctx: Context) {
        // Works even if the service is not running.
        ctx.stopService(Intent(ctx, SyncService::class.java))
    }
}
