/*
 * Runs HeartbeatWorker against the backend stub with the gate open. It checks what the heartbeat
 * sends, how each reply flag is acted on and acknowledged, the prefs and notifications it leaves,
 * the alerts posted for lost permissions, and a retry on a server error.
 */
package com.zenvilix.app

import android.app.NotificationManager
import androidx.work.ListenableWorker.Result
import backend.BackendStub
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeartbeatWorkerTest {
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        openGate()
    }

    @Test
    fun heartbeatActsOnFlagsAcksThemAndStoresWhatItSays() {
        prefs().edit().putString("fcm_token", "fcm-1").commit()
        CrashReporter.log("HBTEST", "before the dump")
        // Every reply flag is set at once, so this one run covers sync, log dump, update,
        // voicemail, badge counts, tier, DND and the free-tier nag.
        BackendStub.heartbeatReply.putAll(mapOf("force_sync" to true, "force_log_dump" to true, "force_update" to true,
            "new_voicemail_pending" to true, "new_voicemail_caller" to "8085550100", "new_blocked_count" to 2, "new_voicemail_count" to 3,
            "tier" to "pro", "dnd_active" to true, "show_free_nag" to true, "blocks_lifetime" to 12, "dnd_exempt_numbers" to JSONArray(listOf("8085550100"))))
        assertEquals(Result.success(), runWorker(HeartbeatWorker::class.java))

        val sent = BackendStub.heartbeats.single()
        assertEquals(listOf("1.0", "fcm-1"), listOf(sent["version"], sent["fcm_token"]))
        // The sent offset must lie between UTC-12 and UTC+14, which is -720 to 840 minutes.
        assertTrue(sent["utc_offset_minutes"]!!.toInt() in -720..840)
        // Once each force flag has been acted on, it must be gone from the stub's reply.
        assertEquals(listOf(false, false, false, false), listOf("force_sync", "force_log_dump", "force_update", "new_voicemail_pending").map { BackendStub.heartbeatReply.containsKey(it) })
        // The sync, shown by the FMP row appearing, and the log dump, shown by an upload, finish
        // after the worker returns, so the test waits for both.
        awaitUntil { localWhitelist().containsKey("5555555555") && BackendStub.uploads.isNotEmpty() }
        assertTrue(BackendStub.uploads.single().startsWith("[BLOCKER]\n") && "before the dump" in BackendStub.uploads.single())
        assertEquals("market://details?id=com.zenvilix.app", shadowOf(notifications.getNotification(2006).contentIntent).savedIntent.dataString)
        assertTrue(notifications.getNotification(2004).extras.getString("android.text")!!.contains("8085550100"))
        // The badge number is the sum of the blocked and voicemail counts: 2 + 3 = 5.
        assertEquals(5, notifications.getNotification(2005).number)
        // With show_free_nag set, the lifetime block count of 12 is stored as
        // pending_free_nag_blocks.
        assertEquals(listOf(2, 3, "pro", true, setOf("8085550100"), 12), listOf(prefs().getInt("badge_blocked_count", 0),
            prefs().getInt("badge_voicemail_count", 0), prefs().getString("user_tier", ""), prefs().getBoolean("dnd_active", false),
            prefs().getStringSet("dnd_exempt_numbers", null), prefs().getInt("pending_free_nag_blocks", 0)))
    }

    @Test
    fun forceUpdateWithoutAStoreAppStillAppliesTheRest() {
        // checkActivities(true) leaves no app to open the store link. The update notification and
        // the acknowledgement must still happen, and the blocked count must still be stored.
        shadowOf(app).checkActivities(true)
        BackendStub.heartbeatReply.putAll(mapOf("force_update" to true, "new_blocked_count" to 2))
        assertEquals(Result.success(), runWorker(HeartbeatWorker::class.java))
        assertTrue(notifications.getNotification(2006) != null && !BackendStub.heartbeatReply.containsKey("force_update"))
        assertEquals(2, prefs().getInt("badge_blocked_count", 0))
    }

    @Test
    fun badgeKeepsLocalCountsRightAfterMarkOpenedAndClearsAtZero() {
        // Right after a mark-opened time, the local count of 7 is kept over the server's 4, and no
        // badge notification is posted.
        prefs().edit().putLong("last_mark_opened_at", System.currentTimeMillis()).putInt("badge_blocked_count", 7).commit()
        BackendStub.heartbeatReply["new_blocked_count"] = 4
        runWorker(HeartbeatWorker::class.java)
        assertEquals(7, prefs().getInt("badge_blocked_count", 0))
        assertNull(notifications.getNotification(2005))

        prefs().edit().remove("last_mark_opened_at").commit()
        runWorker(HeartbeatWorker::class.java)
        assertEquals(4, notifications.getNotification(2005).number)
        // A blocked count of 0 must cancel the badge notification.
        BackendStub.heartbeatReply["new_blocked_count"] = 0
        runWorker(HeartbeatWorker::class.java)
        assertNull(notifications.getNotification(2005))
    }

    @Test
    fun lostPermissionsPostAlertsAndTheRoleWordingChangesAtTheThirdCount() {
        // Revoking the screening role, battery exemption and contacts permission, and removing the
        // token, makes each run post alerts 2001 to 2003 and count the revocations. No heartbeat
        // is sent without a token.
        shadowOf(app.getSystemService(android.app.role.RoleManager::class.java)).removeHeldRole(android.app.role.RoleManager.ROLE_CALL_SCREENING)
        shadowOf(app.getSystemService(android.os.PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, false)
        shadowOf(app).denyPermissions(android.Manifest.permission.READ_CONTACTS)
        prefs().edit().remove("auth_token").commit()
        repeat(2) { assertEquals(Result.success(), runWorker(HeartbeatWorker::class.java)) }
        assertTrue(notifications.getNotification(2001).extras.getString("android.text")!!.endsWith("Tap to restore."))
        runWorker(HeartbeatWorker::class.java)
        // At the third count the role alert's text switches to wording that names the count.
        assertTrue("revoked ZenviLix's call screening permission 3 times" in notifications.getNotification(2001).extras.getString("android.text")!!)
        assertEquals(listOf(3, 3), listOf(prefs().getInt("battery_revoke_count", 0), prefs().getInt("contacts_revoke_count", 0)))
        assertTrue(notifications.getNotification(2002) != null && notifications.getNotification(2003) != null)
        assertTrue(BackendStub.heartbeats.isEmpty())

        app.getSystemService(NotificationManager::class.java).cancel(2003)
        // A battery confirmation from 30 minutes ago (1,800,000 ms) must keep the cancelled
        // battery alert from being posted again.
        prefs().edit().putLong("battery_confirmed_at", System.currentTimeMillis() - 1_800_000).commit()
        runWorker(HeartbeatWorker::class.java)
        assertNull(notifications.getNotification(2003))
    }

    @Test
    fun serverErrorAsksForRetry() {
        // A failing /heartbeat endpoint must make the worker ask for a retry.
        BackendStub.failing += "/heartbeat"
        assertEquals(Result.retry(), runWorker(HeartbeatWorker::class.java))
    }
}
