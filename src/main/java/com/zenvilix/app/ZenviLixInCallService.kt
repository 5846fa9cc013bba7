package com.zenvilix.app

import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.telecom.Call
import android.telecom.InCallService
import android.util.Log

class ZenviLixInCallService : InCallService() {

    private val TAG = "ZenviLix"

    override fun onCallAdded(call: Call) {
        super.onCallAdded(call)
        // With no handle, the placeholder "unknown" reaches registerOutboundReflex, where it is 7
        // characters long, so the length check drops it and no request is sent.
        val number = call.details?.handle?.schemeSpecificPart ?: "unknown"
        val state = call.state
        Log.d(TAG, "onCallAdded: number=${number} state=${state}")

        // Setup gate — if setup isn't complete, don't handle the call.
        // Returning before setCall and registerCallback means this service attaches no callback,
        // so it shows no UI for this call even on later state changes.
        if (!SetupGate.isLive(applicationContext)) {
            Log.d(TAG, "Setup incomplete (waiting on: ${SetupGate.blockingGate(applicationContext)}) - not handling call")
            return
        }

        CallManager.setCall(call)

        // Register callback for state changes
        call.registerCallback(object : Call.Callback() {
            override fun onStateChanged(changedCall: Call, newState: Int) {
                // number is captured once from onCallAdded, but the disconnect path re-reads the
                // handle from changedCall.
                Log.d(TAG, "onStateChanged: number=${number} state=${newState}")
                when (newState) {
                    Call.STATE_ACTIVE -> launchOngoingActivity()
                    Call.STATE_CONNECTING -> registerOutboundReflex(number)
                    Call.STATE_DIALING -> registerOutboundReflex(number)
                    Call.STATE_DISCONNECTED -> {
                        Log.d(TAG, "Call disconnected: ${number}")
                        // Post-call handling runs before the call is cleared; onCallRemoved clears
                        // it again.
                        handleCallDisconnected(changedCall)
                        CallManager.setCall(null)
                    }
                    Call.STATE_RINGING -> launchIncomingActivity()
                }
            }
        })

        // onStateChanged only fires on later changes, so the state already reached when the call
        // is added is handled here.
        when (call.state) {
            Call.STATE_RINGING -> launchIncomingActivity()
            Call.STATE_DIALING -> registerOutboundReflex(number)
            Call.STATE_CONNECTING -> registerOutboundReflex(number)
            Call.STATE_ACTIVE -> launchOngoingActivity()
        }
    }

    private fun registerOutboundReflex(rawNumber: String) {
        val prefs = getSharedPreferences("zenvilix", android.content.Context.MODE_PRIVATE)
        val token = prefs.getString("auth_token", null) ?: return

        // Example: "+18085551234" becomes "8085551234"; a short code like "611" stays 3 characters
        // and an international number like "+447911123456" keeps all its digits, so both are
        // dropped.
        val cleaned = rawNumber.replace("+1", "").removePrefix("1")
        if (cleaned.length != 10) return

        // Outbound reflex must NEVER overwrite an existing non-AR registry entry.
        // If no row exists (or existing row is already AR), we upsert as AR.
        Thread {
            try {
                // Step 1: read existing
                val statusUrl = java.net.URL("https://api.callscreen.example/number_status?number=${Uri.encode(cleaned)}")
                val statusConn = statusUrl.openConnection() as java.net.HttpURLConnection
                statusConn.requestMethod = "GET"
                statusConn.setRequestProperty("Authorization", "Bearer $token")
                statusConn.connectTimeout = 5000
                statusConn.readTimeout = 5000
                val body = try { statusConn.inputStream.bufferedReader().readText() } finally { statusConn.disconnect() }
                val json = org.json.JSONObject(body)
                // A missing "exists" field counts as no row, so the upsert proceeds.
                val exists = json.optBoolean("exists", false)
                val existingType = json.optString("type", "")
                // Skip entirely if a non-AR row exists
                if (exists && existingType != "AR") {
                    Log.d(TAG, "Outbound reflex skipped: $cleaned already type=$existingType, not overwriting")
                    return@Thread
                }
                // Step 2: insert/upsert as AR
                val url = java.net.URL("https://api.callscreen.example/add?number=${Uri.encode(cleaned)}&type=AR")
                val conn = url.openConnection() as java.net.HttpURLConnection
                conn.requestMethod = "GET"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.connectTimeout = 5000
                conn.readTimeout = 5000
                val code = try { conn.responseCode } finally { conn.disconnect() }
                Log.d(TAG, "Outbound reflex registered: $cleaned http=$code")
            } catch (e: Exception) {
                Log.e(TAG, "Outbound reflex registration failed: ${e.message}")
            }
        }.start()
    }

    private fun handleCallDisconnected(call: Call) {
        // No handle means no post-call UI.
        val number = call.details?.handle?.schemeSpecificPart ?: return

        // Skip post-call UI for SCR: calls
        val callerDisplayName = call.details?.callerDisplayName ?: ""
        Log.d(TAG, "handleCallDisconnected: number=${number} name=${callerDisplayName}")
        // An empty display name never matches, so calls without a name continue to the contacts
        // check.
        if (callerDisplayName.startsWith("SCR:")) {
            Log.d(TAG, "SCR call - skipping post-call UI")
            return
        }

        // Skip if number is in contacts
        val isContact = isInContacts(number)
        if (isContact) {
            Log.d(TAG, "Number in contacts - skipping post-call UI")
            return
        }

        // Launch post-call activity for unknown numbers
        Log.d(TAG, "Launching PostCallActivity for ${number}")
        val intent = Intent(this, PostCallActivity::class.java).apply {
            // NEW_TASK is required to start an activity from a service context.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            putExtra("number", number)
        }
        startActivity(intent)
    }

    private fun isInContacts(number: String): Boolean {
        val uri = Uri.withAppendedPath(
            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
            Uri.encode(number)
        )
        val cursor = contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup._ID), null, null, null)
        // A null cursor counts as not a contact, so the post-call screen is shown.
        val result = (cursor?.count ?: 0) > 0
        cursor?.close()
        Log.d(TAG, "isInContacts(${number}): ${result}")
        return result
    }

    private fun launchIncomingActivity() {
        Log.d(TAG, "Launching IncomingCallActivity")
        val intent = Intent(this, IncomingCallActivity::class.java).apply {
            // REORDER_TO_FRONT brings an existing instance forward, since both the initial-state
            // switch and the callback can launch this screen.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        startActivity(intent)
    }

    private fun launchOngoingActivity() {
        Log.d(TAG, "Launching OngoingCallActivity")
        val intent = Intent(this, OngoingCallActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
        }
        startActivity(intent)
    }

    override fun onCallRemoved(call: Call) {
        super.onCallRemoved(call)
        Log.d(TAG, "onCallRemoved")
        CallManager.setCall(null)
    }
}
