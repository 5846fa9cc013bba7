package com.zenvilix.app

import android.net.Uri
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class ZenviLixScreeningService : CallScreeningService() {

    private val API_BASE = "https://api.callscreen.example"
    private val TAG = "ZenviLix"
    private val FMP_CF_SENTINEL_DID = "5555555555"

    override fun onScreenCall(callDetails: Call.Details) {
        // Nothing thrown in screening may escape onScreenCall, so the entire body is
        // wrapped. On error we fail OPEN: allow the call through (report the default
        // allow response to the system) rather than swallowing it.
        try {
            screen(callDetails)
        } catch (t: Throwable) {
            Log.e(TAG, "Screening threw (${t.message}) - allowing call")
            try { allow(callDetails) } catch (t2: Throwable) { /* nothing safe left to do */ }
        }
    }

    private fun allow(callDetails: Call.Details) {
        respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())
    }

    private fun screen(callDetails: Call.Details) {
        val ctx = applicationContext

        // Setup gate: until setup is complete, do NOTHING; just allow the call
        // through, the system treats the default CallResponse as allow.
        if (!SetupGate.isLive(ctx)) {
            CrashReporter.log("SCREEN", "Setup incomplete (waiting on: ${SetupGate.blockingGate(ctx)}) - allowing call")
            allow(callDetails)
            return
        }

        // Same normalization as the in-call service; number is null when there is no handle.
        // Only the +1 or 1 prefix is dropped, so an international number stays whole.
        val number = callDetails.handle?.schemeSpecificPart
            ?.replace("+1", "")
            ?.removePrefix("1")
        val prefs = ctx.getSharedPreferences("zenvilix", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null)
        // A missing pref means screening is on.
        val screeningEnabled = prefs.getBoolean("enabled", true)
        // Hawaii softphone — always allow through
        if (number == "5550100100") {
            respondToCall(
                callDetails,
                CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .build()
            )
            CrashReporter.log("SCREEN", "Hawaii softphone allowed through")
            return
        }

        // Carrier CF test - when cf_test_in_progress is set, reject the sentinel call
        // so carrier CF fires.
        val cfTestActive =
            prefs.getBoolean("cf_test_in_progress", false)
        // Must stay ahead of the unconditional sentinel check below, or the CF test would never
        // reject.
        if (number == FMP_CF_SENTINEL_DID && cfTestActive) {
            respondToCall(
                callDetails,
                CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(true)
                    .setRejectCall(true)
                    .setSkipCallLog(true)
                    .setSkipNotification(true)
                    .build()
            )
            CrashReporter.log("SCREEN", "CF test: $FMP_CF_SENTINEL_DID rejected to trigger carrier CF")
            return
        }

        // FMP sentinel DID outside a CF test: let the call ring through
        // and sound the alarm while it is ringing.
        if (number == FMP_CF_SENTINEL_DID) {
            respondToCall(
                callDetails,
                CallScreeningService.CallResponse.Builder()
                    .setDisallowCall(false)
                    .setRejectCall(false)
                    .build()
            )
            CrashReporter.log("SCREEN", "FMP: $FMP_CF_SENTINEL_DID ringing through, sounding alarm")
            // The alarm runs on its own thread after responding, so it never delays the screening
            // response.
            thread {
                FmpAlarm.ring(applicationContext)
            }
            return
        }
        if (token == null) {
            CrashReporter.log("SCREEN", "No token - allowing ${number ?: "(no number)"}")
            // No CallResponse setters = allow the call through untouched (default allow).
            respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())
            return
        }

        // Check the API on a worker thread with a short timeout, then respond.
        thread {
            // When screening is disabled, the /check lookup still runs so the
            // decision can be LOGGED as WOULD_BLOCK.
            var status: String
            var wouldBlock: Boolean
            if (number != null) {
                try {
                    val url = URL("$API_BASE/check?number=${Uri.encode(number)}")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.requestMethod = "GET"
                    conn.setRequestProperty("Authorization", "Bearer $token")
                    conn.connectTimeout = 3000
                    conn.readTimeout = 3000
                    status = try { conn.inputStream.bufferedReader().readText().trim() } finally { conn.disconnect() }
                    CrashReporter.log("SCREEN", "Check ${number} -> $status")
                } catch (e: Exception) {
                    CrashReporter.log("SCREEN", "Check error: ${e.message} - allowing call")
                    status = "error"
                }
                // Only "B" and "Unknown" block; "error" or any other body allows the call.
                wouldBlock = status == "B" || status == "Unknown"
            } else {
                status = "NoNumber"
                // A call with no number is blocked when screening is on, but never reaches
                // logWouldBlock, which needs a number.
                wouldBlock = true
            }

            if (!screeningEnabled) {
                // Screening disabled: allow everything untouched, but record what
                // WOULD have been blocked for this number.
                // The response goes out first, so the log request can't delay it.
                respondToCall(callDetails, CallScreeningService.CallResponse.Builder().build())
                if (wouldBlock && number != null) logWouldBlock(number, token)
                CrashReporter.log("SCREEN", "Screening disabled - allowing ${number ?: "(no number)"}, would-block=$wouldBlock")
                return@thread
            }

            // Screening is ON: block denylisted numbers and, during DND, non-exempt ones.
            val dndActive = prefs.getBoolean("dnd_active", false)
            val dndExempt = prefs.getStringSet("dnd_exempt_numbers", emptySet()) ?: emptySet()
            // When DND is active, a call with no number is always blocked. Exempt entries must
            // match the normalized 10-digit form.
            val blockedByDnd = dndActive && (number == null || !dndExempt.contains(number))
            val shouldBlock = wouldBlock || blockedByDnd

            val builder = CallScreeningService.CallResponse.Builder()
            if (shouldBlock) {
                builder.setDisallowCall(true)
                builder.setRejectCall(true)
                // "Unknown" and DND blocks still leave a call-log entry and a notification.
                if (status == "B") {
                    // Explicitly blocked (black list): also suppress the call-log entry and
                    // the missed-call notification so the call leaves no trace on-phone.
                    builder.setSkipCallLog(true)
                    builder.setSkipNotification(true)
                }
            } else {
                // Allow the call to connect and ring normally.
                builder.setDisallowCall(false)
                builder.setRejectCall(false)
            }
            CrashReporter.log("SCREEN", "${number} status=${status} block=${shouldBlock} dnd=${dndActive}")
            respondToCall(callDetails, builder.build())
        }
    }

    /**
     * Record a would-have-been-blocked decision while screening is disabled.
     */
    private fun logWouldBlock(phoneNumber: String, token: String) {
        try {
            val url = URL("$API_BASE/log_call?number=${Uri.encode(phoneNumber)}&action=WOULD_BLOCK")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            // Reading responseCode makes the request go out; the value is ignored.
            try { conn.responseCode } finally { conn.disconnect() }
        } catch (e: Exception) {
            CrashReporter.log("SCREEN", "logWouldBlock error: ${e.message}")
        }
    }
}
