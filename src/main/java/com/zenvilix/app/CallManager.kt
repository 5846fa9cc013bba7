package com.zenvilix.app

import android.telecom.Call

/**
 * Holds the call that ZenviLixInCallService is handling, for the call screens.
 */
object CallManager {
    private var current: Call? = null

    val call: Call?
        get() = current

    fun setCall(call: Call?) {
        current = call
    }

    /** Rejects a ringing call and disconnects any other. */
    fun reject() {
        val call = current ?: return
        @Suppress("DEPRECATION")
        if (call.state == Call.STATE_RINGING) call.reject(false, null) else call.disconnect()
    }
}
