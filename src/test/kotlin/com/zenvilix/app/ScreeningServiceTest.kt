/*
 * Calls onScreenCall with a number and reads back the CallResponse the service handed to
 * respondToCall, encoded as four 0/1 flags. The tests cover how each of these decides a call: the
 * backend's answer, the screening switch, do-not-disturb, the softphone number, a missing token,
 * the setup gate and the 5555555555 sentinel. Each test starts with an empty backend store and an
 * open gate. The response can come from another thread, so screen waits until the recorded
 * response changes.
 */
package com.zenvilix.app

import android.app.NotificationManager
import android.media.RingtoneManager
import android.net.Uri
import android.telecom.CallScreeningService.CallResponse
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ScreeningServiceTest {
    private val service = Robolectric.setupService(ZenviLixScreeningService::class.java)

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        openGate()
    }

    private fun screen(number: String): CallResponse {
        // Keeps the previous response so the wait below can tell a new one from it by identity.
        val before = shadowOf(service).lastRespondToCallInput.orElse(null)
        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null)).build())
        // orElse(before) makes an absent response equal to before, so the loop keeps going until
        // respondToCall has been called again.
        awaitUntil { shadowOf(service).lastRespondToCallInput.orElse(before) !== before }
        return shadowOf(service).lastRespondToCallInput.get().callResponse
    }

    /** "blocked, rejected, no call log, no notification" as four letters. */
    private fun CallResponse.flags() = listOf(disallowCall, rejectCall, skipCallLog, skipNotification).joinToString("") { if (it) "1" else "0" }

    @Test
    fun checkAnswerDecides() {
        BackendStub.numbers["8085550001"] = BackendStub.Entry("B", "")
        BackendStub.numbers["8085550003"] = BackendStub.Entry("W", "Friend")
        // Stored as 8085550001 and screened as +18085550001: a B entry blocks fully (1111).
        assertEquals("1111", screen("+18085550001").flags())
        // An unknown number answers Unknown, which is blocked and rejected but still logged and
        // notified (1100).
        assertEquals("1100", screen("8085550002").flags())
        assertEquals("0000", screen("8085550003").flags())
        BackendStub.failing += "/check"
        // With /check answering 503, the call is let through (0000).
        assertEquals("0000", screen("8085550002").flags())
    }

    @Test
    fun screeningOffAllowsAndLogsWouldBlock() {
        prefs().edit().putBoolean("enabled", false).commit()
        assertEquals("0000", screen("8085550002").flags())
        awaitUntil { BackendStub.callLog.isNotEmpty() }
        // The call was allowed, yet the backend log records what screening would have done.
        assertEquals(listOf("8085550002 WOULD_BLOCK"), BackendStub.callLog)
    }

    @Test
    fun dndBlocksAllButExemptNumbers() {
        BackendStub.numbers["8085550003"] = BackendStub.Entry("W", "")
        BackendStub.numbers["8085550004"] = BackendStub.Entry("W", "")
        prefs().edit().putBoolean("dnd_active", true).putStringSet("dnd_exempt_numbers", setOf("8085550004")).commit()
        // Under do-not-disturb even a W number is blocked (1100), unless it is listed in
        // dnd_exempt_numbers.
        assertEquals("1100", screen("8085550003").flags())
        assertEquals("0000", screen("8085550004").flags())
    }

    @Test
    fun softphoneNoTokenAndClosedGateAllowWithoutAsking() {
        listOf("5550100100", "8085550001").forEach { BackendStub.numbers[it] = BackendStub.Entry("B", "") }
        // 5550100100 is stored as B yet allowed, so this number is passed without the backend's
        // answer deciding it.
        assertEquals("0000", screen("+15550100100").flags())
        // Without auth_token the B number is allowed. The token is put back afterwards, so the
        // closed gate alone decides the last case.
        prefs().edit().remove("auth_token").commit()
        assertEquals("0000", screen("8085550001").flags())
        prefs().edit().putString("auth_token", "test-token").commit()
        SetupGate.setConsent(app, false)
        assertEquals("0000", screen("8085550001").flags())
    }

    @Test
    fun sentinelRejectsDuringCfTestAndOtherwiseRingsTheAlarm() {
        prefs().edit().putBoolean("cf_test_in_progress", true).commit()
        assertEquals("1111", screen("5555555555").flags())

        // Registers the default alarm sound with the media player shadow, so playing it does not
        // fail under Robolectric.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo())
        prefs().edit().putBoolean("cf_test_in_progress", false).commit()
        assertEquals("0000", screen("5555555555").flags())
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The test waits for notification 9001 to appear, and FmpDismissReceiver is expected to
        // remove it.
        awaitUntil { notifications.getNotification(9001) != null }
        FmpDismissReceiver().onReceive(app, android.content.Intent())
        awaitUntil { notifications.getNotification(9001) == null }
    }
}
