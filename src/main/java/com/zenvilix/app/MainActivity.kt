/*
 * Main screen: requests the dialer and call-screening roles one at a time, toggles the screening
 * pref, and shows which setup step SetupGate reports as blocking. Each role dialog's result
 * triggers the next request, and onResume refreshes the status so that changes made in system
 * dialogs appear on return.
 */
package com.zenvilix.app

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    /**
     * Any request code works as long as onActivityResult compares against this same one.
     */
    private val REQUEST_ROLE = 1
    private val rolesToRequest = ArrayDeque<String>()
    private lateinit var tvStatus: TextView
    private lateinit var btnToggleScreening: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tvStatus = findViewById(R.id.tvStatus)
        btnToggleScreening = findViewById(R.id.btnToggleScreening)

        // The dialer role makes Android use DialerActivity and ZenviLixInCallService; the
        // call-screening role is the one SetupGate and HeartbeatWorker check.
        findViewById<Button>(R.id.btnSetDefault).setOnClickListener {
            rolesToRequest.clear()
            // The dialer role is asked for first and the screening role second, because the deque
            // is drained from the front.
            rolesToRequest.addAll(listOf(RoleManager.ROLE_DIALER, RoleManager.ROLE_CALL_SCREENING))
            requestNextRole()
        }

        btnToggleScreening.setOnClickListener {
            val prefs = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            // A missing pref means screening is on, as ZenviLixScreeningService reads it.
            val enabled = !prefs.getBoolean("enabled", true)
            prefs.edit().putBoolean("enabled", enabled).apply()
            // The bubble is told the new state directly, so its screening indicator does not have
            // to wait for its own read of the pref.
            ConnectivityBubbleService.updateScreeningState(enabled)
            refreshStatus()
        }

        ConnectivityBubbleService.start(this)
    }

    override fun onResume() {
        super.onResume()
        refreshStatus()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result code is not checked, so a refused role still moves on to the next one.
        if (requestCode == REQUEST_ROLE) requestNextRole()
    }

    /** The roles are asked for one after the other, each once the previous request returns. */
    private fun requestNextRole() {
        val role = rolesToRequest.removeFirstOrNull() ?: return
        // Without a RoleManager the queue stops here, and the next button press clears whatever
        // roles are left.
        val roleManager = getSystemService(RoleManager::class.java) ?: return
        @Suppress("DEPRECATION")
        startActivityForResult(roleManager.createRequestRoleIntent(role), REQUEST_ROLE)
    }

    private fun refreshStatus() {
        tvStatus.text = "Blocking step: ${SetupGate.blockingGate(this)}"
        val enabled = getSharedPreferences("zenvilix", Context.MODE_PRIVATE).getBoolean("enabled", true)
        btnToggleScreening.text = if (enabled) "Screening: ON" else "Screening: OFF"
    }
}
