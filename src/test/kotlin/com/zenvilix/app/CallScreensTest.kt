/*
 * Drives the incoming and ongoing call screens against Robolectric calls set through CallManager.
 * The clicks are checked through the requests recorded in telecomRequests and through each
 * activity finishing.
 */
package com.zenvilix.app

import android.media.AudioManager
import android.telecom.Call
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallScreensTest {
    @Before
    fun setUp() = telecomRequests.clear()

    private fun android.app.Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun incomingShowsCallerAndAnswersOrRejects() {
        CallManager.setCall(newCall("8085550100", Call.STATE_RINGING, "Alice"))
        val answering = Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()
        assertEquals("Alice", answering.text(R.id.tvIncomingName))
        assertEquals("8085550100", answering.text(R.id.tvIncomingNumber))
        answering.findViewById<Button>(R.id.btnAnswerCall).performClick()
        assertTrue(answering.isFinishing)

        // This second screen reads the same ringing call, which CallManager still holds after the
        // first screen's answer.
        val rejecting = Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()
        rejecting.findViewById<Button>(R.id.btnRejectCall).performClick()
        assertTrue(rejecting.isFinishing)
        // The requests are recorded in click order: answer from the first screen, then reject from
        // the second, which went through CallManager.reject because the call is still ringing.
        assertEquals(listOf("answerCall", "rejectCall"), telecomRequests)
    }

    @Test
    fun incomingClosesWhenTheCallDisconnects() {
        val call = newCall("8085550100", Call.STATE_RINGING)
        CallManager.setCall(call)
        val activity = Robolectric.buildActivity(IncomingCallActivity::class.java).setup().get()
        shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED)
        // The main looper is idled after the state change and before finishing is checked.
        idleMain()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ongoingShowsVettedHumanTogglesAudioAndHangsUp() {
        // A display name with the "SCR:" prefix must show as "Vetted Human", with the part after
        // the prefix shown as the number.
        CallManager.setCall(newCall("8085550100", Call.STATE_ACTIVE, "SCR:15551234567"))
        val activity = Robolectric.buildActivity(OngoingCallActivity::class.java).setup().get()
        assertEquals("15551234567", activity.text(R.id.tvOngoingNumber))
        assertEquals("Vetted Human", activity.text(R.id.tvOngoingName))

        val audio = app.getSystemService(AudioManager::class.java)
        val mute = activity.findViewById<Button>(R.id.btnMute)
        val speaker = activity.findViewById<Button>(R.id.btnSpeaker)
        // The first click on each button turns mute and speaker on and flips both labels. The
        // second click restores both the labels and the AudioManager state.
        mute.performClick(); speaker.performClick()
        assertEquals("Unmute" to "Earpiece", mute.text to speaker.text)
        assertTrue(audio.isMicrophoneMute && audio.isSpeakerphoneOn)
        mute.performClick(); speaker.performClick()
        assertEquals("Mute" to "Speaker", mute.text to speaker.text)
        assertFalse(audio.isMicrophoneMute || audio.isSpeakerphoneOn)

        activity.findViewById<Button>(R.id.btnHangup).performClick()
        assertEquals(listOf("disconnectCall"), telecomRequests)
        assertTrue(activity.isFinishing)
    }
}
