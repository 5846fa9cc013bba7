/*
 * Shows the in-call screen for the call held in CallManager.call, filling the caller labels from
 * the call's details and wiring the hang-up, mute and speaker buttons. Mute and speaker are
 * tracked in local flags. Each click flips its flag, pushes it to the system AudioManager, and
 * relabels the button with the next action. A Call.Callback registered at the end of onCreate
 * closes the screen when the call reaches STATE_DISCONNECTED, and onDestroy removes that same
 * callback.
 */
package com.zenvilix.app

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.telecom.Call
import android.util.Log
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class OngoingCallActivity : AppCompatActivity() {

    private val TAG = "ZenviLix"
    /**
     * Both flags start false each time the screen is created and change only through their button
     * clicks; they are never read back from AudioManager.
     */
    private var isMuted = false
    private var isSpeaker = false

    private lateinit var tvCallerName: TextView
    private lateinit var tvCallerNumber: TextView
    private lateinit var tvCallStatus: TextView
    private lateinit var btnHangup: Button
    private lateinit var btnMute: Button
    private lateinit var btnSpeaker: Button
    // The call and the callback registered on it in onCreate, unregistered in onDestroy.
    private var registeredCall: Call? = null
    private var callCallback: Call.Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ongoing_call)

        tvCallerName = findViewById(R.id.tvOngoingName)
        tvCallerNumber = findViewById(R.id.tvOngoingNumber)
        tvCallStatus = findViewById(R.id.tvCallStatus)
        btnHangup = findViewById(R.id.btnHangup)
        btnMute = findViewById(R.id.btnMute)
        btnSpeaker = findViewById(R.id.btnSpeaker)

        val call = CallManager.call
        val details = call?.details
        // With no current call, both details and handle are null, so the number shows "Unknown"
        // and the empty display name leads to the "Connected" label below.
        val number = details?.handle?.schemeSpecificPart ?: "Unknown"
        val displayName = details?.callerDisplayName ?: ""

        // Vetted human calls carry the real number behind the SCR: prefix
        if (displayName.startsWith("SCR:")) {
            // For example, a display name of "SCR:+15550100" shows +15550100 as the number, and
            // the handle's own number is not shown.
            val realNumber = displayName.removePrefix("SCR:")
            tvCallerNumber.text = realNumber
            tvCallerName.text = "Vetted Human"
        } else {
            tvCallerNumber.text = number
            tvCallerName.text = if (displayName.isEmpty()) "Connected" else displayName
        }
        tvCallStatus.text = "Active Call"

        btnHangup.setOnClickListener {
            Log.d(TAG, "Hangup requested")
            // Closes the screen right away instead of waiting for the disconnect callback below.
            CallManager.reject()
            finish()
        }

        btnMute.setOnClickListener {
            isMuted = !isMuted
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isMicrophoneMute = isMuted
            btnMute.text = if (isMuted) "Unmute" else "Mute"
            Log.d(TAG, "Mute toggled: $isMuted")
        }

        btnSpeaker.setOnClickListener {
            isSpeaker = !isSpeaker
            val audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
            audioManager.isSpeakerphoneOn = isSpeaker
            btnSpeaker.text = if (isSpeaker) "Earpiece" else "Speaker"
            Log.d(TAG, "Speaker toggled: $isSpeaker")
        }

        // Close the screen once the call disconnects
        registeredCall = call
        callCallback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) {
                if (state == Call.STATE_DISCONNECTED) {
                    Log.d(TAG, "Call disconnected, closing Activity")
                    finish()
                }
            }
        }.also { call?.registerCallback(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        callCallback?.let { registeredCall?.unregisterCallback(it) }
    }
}
