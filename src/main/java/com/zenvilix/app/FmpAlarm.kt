package com.zenvilix.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat

/**
 * Blocks the calling thread for up to 60 seconds while the alarm plays.
 */
object FmpAlarm {
    fun ring(context: Context) {
        val prefs = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        // Clears any stale stop request so this alarm does not end on its first poll.
        prefs.edit().putBoolean("fmp_stop", false).apply()

        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Saved so the user's alarm volume is restored at the end.
        val oldVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM)
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)

        val alarmUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val player = MediaPlayer()
        // The finally below releases the player and restores volume and notification, even when
        // the sound fails to load or the thread is interrupted while waiting.
        try {
            player.setDataSource(context, alarmUri)
            player.setAudioStreamType(AudioManager.STREAM_ALARM)
            player.isLooping = true
            player.prepare()
            player.start()

            val channel = NotificationChannel("fmp_alarm",
                "Find My Phone",
                NotificationManager.IMPORTANCE_HIGH)
            notificationManager.createNotificationChannel(channel)

            // Swiping the notification away and tapping Stop fire the same broadcast.
            val dismissIntent = PendingIntent.getBroadcast(context, 0,
                Intent(context, FmpDismissReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

            val notification = NotificationCompat.Builder(context, "fmp_alarm")
                .setSmallIcon(android.R.drawable.ic_lock_silent_mode_off)
                .setContentTitle("Find My Phone")
                .setContentText("ZenviLix is ringing your phone. Swipe to stop.")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setOngoing(false)
                .setDeleteIntent(dismissIntent)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", dismissIntent)
                .build()

            notificationManager.notify(9001, notification)

            val timeout = 60_000L
            val poll = 500L
            var waited = 0L
            // Checks every 500 ms, up to 120 times, so a stop takes effect within about half a second.
            while (waited < timeout) {
                Thread.sleep(poll)
                waited += poll
                if (prefs.getBoolean("fmp_stop", false)) break
            }

            player.stop()
        } finally {
            player.release()
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, oldVolume, 0)
            notificationManager.cancel(9001)
            // Reset so the next ring starts with no pending stop.
            prefs.edit().putBoolean("fmp_stop", false).apply()
        }
    }
}
