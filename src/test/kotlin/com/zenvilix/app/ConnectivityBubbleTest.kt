/*
 * Runs the connectivity bubble service under Robolectric, with shadowed telephony and
 * connectivity. It checks three things: the cell, data and screening colours as conditions change,
 * hiding and re-showing the bubble, and dragging, tapping, rebuilding and removal. Setup starts
 * every test from a state where all three indicators are green. A colour is read only after
 * colors() has advanced the main looper by one 20-second poll.
 */
package com.zenvilix.app

import android.Manifest
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.SystemClock
import android.telephony.SignalStrength
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ConnectivityBubbleTest {
    private val green = Color.parseColor("#00ff88")
    private val yellow = Color.parseColor("#ffcc00")
    private val red = Color.parseColor("#FF4136")
    private val telephony get() = shadowOf(app.getSystemService(TelephonyManager::class.java))
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)

    @Before
    fun setUp() {
        // The setup state is an open gate, the phone-state permission, a ready SIM, LTE data and
        // validated Wi-Fi, and with it all three indicators read green.
        openGate()
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        telephony.setSimState(TelephonyManager.SIM_STATE_READY)
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        network(NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    private fun network(transport: Int, vararg capabilities: Int) {
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(transport)
        (capabilities.toList() + NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED).forEach { shadowOf(caps).addCapability(it) }
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, caps)
    }

    /** Lets the 20 s poll run, then reads cell, data and screen colours. */
    private fun colors(): List<Int?> {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        return bubbleColors().let { listOf(it["C"], it["D"], it["S"]) }
    }

    /**
     * Each point is given as an action and one coordinate, which is used for both x and y, so a
     * drag moves along the diagonal.
     */
    private fun touch(view: View, vararg points: Pair<Int, Float>) = points.forEach { (action, at) ->
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, at, at, 0))
    }

    @Test
    fun indicatorsFollowTelephonyConnectivityAndScreening() {
        Robolectric.setupService(ConnectivityBubbleService::class.java)
        assertEquals(listOf(green, green, green), colors())
        network(NetworkCapabilities.TRANSPORT_WIFI)
        prefs().edit().putBoolean("enabled", false).commit()
        // Wi-Fi that is not validated turns data yellow, and switching screening off turns the
        // screening indicator red, while the cell indicator stays green.
        assertEquals(listOf(green, yellow, red), colors())
        network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // An empty SignalStrength on a validated cellular network turns the cell indicator yellow.
        telephony.setSignalStrength(SignalStrength())
        assertEquals(listOf(yellow, yellow, red), colors())
        telephony.setSimState(TelephonyManager.SIM_STATE_ABSENT)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        prefs().edit().putString("bubble_color_scheme", "blue").commit()
        // Under the "blue" scheme, with no SIM and no active network, all three indicators take
        // this one colour.
        assertEquals(listOf("#7B1E3A", "#7B1E3A", "#7B1E3A").map(Color::parseColor), colors())
    }

    @Test
    fun closeHidesUntilDataDegrades() {
        Robolectric.setupService(ConnectivityBubbleService::class.java)
        // Child 3 is the close control, and clicking it hides the bubble at the next poll.
        bubble()!!.getChildAt(3).performClick()
        colors()
        assertEquals(View.GONE, bubble()!!.visibility)
        network(NetworkCapabilities.TRANSPORT_WIFI)
        colors()
        // A data indicator that drops from green brings the hidden bubble back.
        assertEquals(View.VISIBLE, bubble()!!.visibility)
    }

    @Test
    fun dragMovesAndSavesTheBubbleAndTapPings() {
        BackendStub.start()
        Robolectric.setupService(ConnectivityBubbleService::class.java)
        val cell = bubble()!!.getChildAt(0)
        touch(cell, MotionEvent.ACTION_DOWN to 100f, MotionEvent.ACTION_MOVE to 70f, MotionEvent.ACTION_UP to 70f)
        // A drag from 100 to 70 must save the bubble's new position as 54, 118.
        assertEquals(54 to 118, prefs().getInt("bubble_pos_x", 0) to prefs().getInt("bubble_pos_y", 0))

        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertEquals(red, colors()[1])
        touch(cell, MotionEvent.ACTION_DOWN to 50f, MotionEvent.ACTION_UP to 50f)
        // A tap with no movement, made while data is red, must bring data back to green, so the
        // backend stub is started at the top of this test.
        awaitUntil { bubbleColors()["D"] == green }
    }

    @Test
    fun refreshAppearanceRebuildsAndStopRemoves() {
        val controller = Robolectric.buildService(ConnectivityBubbleService::class.java).create()
        prefs().edit().putString("bubble_size", "large").putString("bubble_orientation", "vertical").commit()
        // The size and orientation prefs take effect only when refreshAppearance rebuilds the
        // bubble. After that the bubble must be vertical and must show "X" first.
        ConnectivityBubbleService.refreshAppearance()
        val rebuilt = bubble()!!
        assertEquals(LinearLayout.VERTICAL, rebuilt.orientation)
        assertEquals("X", (rebuilt.getChildAt(0) as android.widget.TextView).text)
        assertEquals(listOf(green, green, green), colors())
        controller.destroy()
        // Destroying the service must remove the bubble view.
        assertNull(bubble())
    }
}
