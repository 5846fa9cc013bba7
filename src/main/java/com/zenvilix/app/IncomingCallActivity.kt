/*
 * Incoming-call screen: shows the caller of the call that CallManager holds, answers it audio-only
 * or rejects it through CallManager, and closes itself once the call disconnects. The callback
 * registered in onCreate is unregistered in onDestroy, so the two must stay paired.
 */
package com.zenvilix.app

import android.os.Bundle
import android.telecom.Call
import android.telecom.VideoProfile
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class IncomingCallActivity : AppCompatActivity() {
    // The call and the callback registered on it in onCreate, unregistered in onDestroy.
    private var registeredCall: Call? = null
    private var callCallback: Call.Callback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incoming_call)

        val call = CallManager.call
        val details = call?.details
        // A null call, a null display name or an empty one all show "Unknown".
        findViewById<TextView>(R.id.tvIncomingName).text = details?.callerDisplayName.orEmpty().ifEmpty { "Unknown" }
        findViewById<TextView>(R.id.tvIncomingNumber).text = details?.handle?.schemeSpecificPart ?: "Unknown"

        findViewById<Button>(R.id.btnAnswerCall).setOnClickListener {
            call?.answer(VideoProfile.STATE_AUDIO_ONLY)
            finish()
        }
        findViewById<Button>(R.id.btnRejectCall).setOnClickListener {
            CallManager.reject()
            finish()
        }

        // The call is kept here so onDestroy unregisters from the same call even if CallManager
        // holds another one by then.
        registeredCall = call
        callCallback = object : Call.Callback() {
            override fun onStateChanged(call: Call, state: Int) {
                if (state == Call.STATE_DISCONNECTED) finish()
            }
        }.also { call?.registerCallback(it) }
    }

    override fun onDestroy() {
        super.onDestroy()
        callCallback?.let { registeredCall?.unregisterCallback(it) }
    }
}
