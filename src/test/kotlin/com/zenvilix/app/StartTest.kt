/*
 * Starts the application and MainActivity under Robolectric and checks three things: what start-up
 * schedules and shows, the order of role requests behind the set-default button, and that the
 * screening toggle repaints the bubble's S indicator. Only the first test sets up backend stub
 * state.
 */
package com.zenvilix.app

import android.app.Activity
import android.app.role.RoleManager
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.TextView
import androidx.work.WorkManager
import backend.BackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun launcherShowsBlockingStepSchedulesHeartbeatAndStartsBubble() {
        BackendStub.start()
        BackendStub.reset()
        prefs().edit().putString("auth_token", "test-token").commit()
        // A crash report left in the files directory is expected to be uploaded when the
        // application starts. The test reads that from the stub's upload records.
        File(app.filesDir, "zenvilix_crash.txt").writeText("pending report")
        // Run by hand to repeat start-up now that the token and report are in place.
        app.onCreate()
        awaitUntil { BackendStub.uploads.any { "pending report" in it } }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // No consent was given in this test, so consent is the blocking step.
        assertEquals("Blocking step: consent", activity.findViewById<TextView>(R.id.tvStatus).text.toString())
        assertEquals(HeartbeatWorker::class.java, WorkManager.getInstance(app).uniqueWork["heartbeat"]?.workerClass)
        assertEquals(ConnectivityBubbleService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun setDefaultRequestsTheDialerThenTheScreeningRole() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<Button>(R.id.btnSetDefault).performClick()
        val first = shadowOf(activity).nextStartedActivityForResult
        assertEquals(RoleManager.ROLE_DIALER, first.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
        // The screening role is requested only after the dialer request returns RESULT_OK.
        shadowOf(activity).receiveResult(first.intent, Activity.RESULT_OK, null)
        assertEquals(RoleManager.ROLE_CALL_SCREENING, shadowOf(activity).nextStartedActivityForResult.intent.getStringExtra(Intent.EXTRA_ROLE_NAME))
    }

    @Test
    fun toggleFlipsScreeningAndTheBubbleFollows() {
        openGate()
        // The bubble service must be running, or bubbleColors finds no bubble and throws on its
        // !!.
        Robolectric.setupService(ConnectivityBubbleService::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Green while screening is enabled; red once the toggle has turned it off.
        assertEquals(Color.parseColor("#00ff88"), bubbleColors()["S"])
        activity.findViewById<Button>(R.id.btnToggleScreening).performClick()
        assertFalse(prefs().getBoolean("enabled", true))
        assertEquals(Color.parseColor("#FF4136"), bubbleColors()["S"])
    }
}
