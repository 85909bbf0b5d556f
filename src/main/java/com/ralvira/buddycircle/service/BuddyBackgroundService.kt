package com.ralvira.buddycircle.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.ralvira.buddycircle.MainActivity
import com.ralvira.buddycircle.R

import java.util.concurrent.atomic.AtomicInteger

/**
 * Foreground service that keeps the signed-in user's app alive in the
 * background (so incoming calls and alerts can land), and the notification
 * helpers the rest of the app posts through.
 */
class BuddyBackgroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        ensureChannels(this)
        // A foreground start must reach startForeground even when it ends at once.
        startForeground(SERVICE_NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("BUDDY CIRCLE")
            .setContentText("Connected for calls and messages")
            .setOngoing(true)
            .build())
        // Nobody signed in: nothing to keep running for.
        if (getSavedUserId(this) == null) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    companion object {
        const val CHANNEL_CALLS = "buddy_calls"
        const val CHANNEL_ALERTS = "buddy_alerts"
        const val CHANNEL_SERVICE = "buddy_service"
        private const val SERVICE_NOTIFICATION_ID = 1000
        const val CALL_NOTIFICATION_ID = 1001
        private const val PREFS = "buddy_native_prefs"
        private const val KEY_USER_ID = "user_id"

        // Each alert gets its own id, so several can stand at once.
        private val nextAlertId = AtomicInteger((System.currentTimeMillis() / 1000 % 1_000_000).toInt() + 2000)

        @Volatile
        var isInForeground = false
            private set

        fun ensureChannels(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannels(listOf(
                NotificationChannel(CHANNEL_CALLS, "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_ALERTS, "Alerts", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_SERVICE, "Background connection", NotificationManager.IMPORTANCE_LOW),
            ))
        }

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        fun getSavedUserId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

        fun saveUserAndStart(context: Context, uid: String) {
            prefs(context).edit().putString(KEY_USER_ID, uid).apply()
            ContextCompat.startForegroundService(context, Intent(context, BuddyBackgroundService::class.java))
        }

        fun clearUserAndStop(context: Context) {
            prefs(context).edit().remove(KEY_USER_ID).apply()
            context.stopService(Intent(context, BuddyBackgroundService::class.java))
        }

        fun cancelCallNotification(context: Context) {
            NotificationManagerCompat.from(context).cancel(CALL_NOTIFICATION_ID)
        }

        /** An alert whose tap opens MainActivity at [url]. */
        fun postSimpleNotification(context: Context, title: String, body: String, url: String) {
            val id = nextAlertId.getAndIncrement()
            val open = Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_URL, url)
            val tap = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            NotificationManagerCompat.from(context).notify(id, NotificationCompat.Builder(context, CHANNEL_ALERTS)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build())
        }

        fun setAppInForeground(inForeground: Boolean) {
            isInForeground = inForeground
        }
    }
}
