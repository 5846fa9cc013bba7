/*
 * Runs FmpAlarm.ring on its own thread and checks what happens while it rings and after it stops.
 * While ringing, the default alarm sound plays once at full alarm volume under notification 9001.
 * After it stops, by the notification's Stop action or by an interrupt, the earlier volume of 2 is
 * back and the notification is gone.
 */
package com.zenvilix.app

import android.app.NotificationManager
import android.media.AudioManager
import android.media.RingtoneManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class FmpAlarmTest {
    @Test
    fun ringsAtFullVolumeUntilStopped() {
        val played = mutableListOf<DataSource>()
        // Each data source the player is given is recorded, so the test can check that exactly one
        // sound was played.
        ShadowMediaPlayer.setMediaInfoProvider { played += it; ShadowMediaPlayer.MediaInfo() }
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // ring blocks until it is stopped, so it runs on its own thread and the test waits for the
        // notification to appear.
        val ringing = thread { FmpAlarm.ring(app) }
        awaitUntil { notifications.getNotification(9001) != null }
        assertEquals(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), played.single())
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM))

        val stop = notifications.getNotification(9001).actions.single { it.title == "Stop" }
        // The Stop action fires FmpDismissReceiver, which sets the fmp_stop flag that FmpAlarm
        // polls. That ends the ring, so the thread finishes.
        stop.actionIntent.send()
        awaitUntil { !ringing.isAlive }
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(null, notifications.getNotification(9001))
    }

    @Test
    fun interruptedRingStillRestoresVolumeAndNotification() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        val audio = app.getSystemService(AudioManager::class.java)
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))

        // runCatching keeps an exception thrown by ring after the interrupt from escaping the
        // thread.
        val ringing = thread { runCatching { FmpAlarm.ring(app) } }
        awaitUntil { notifications.getNotification(9001) != null }
        ringing.interrupt()
        awaitUntil { !ringing.isAlive }
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM))
        assertEquals(null, notifications.getNotification(9001))
    }
}
