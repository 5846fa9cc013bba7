/*
 * Runs a foreground service that draws a small overlay window of three colored status letters for
 * cell service, Wi-Fi or mobile data, and call screening, plus a close control. A 20-second
 * main-thread poll, a network callback and a signal-strength listener all lead into
 * pollConnectivity. That method reads SIM state and the active network's capabilities, then hands
 * a DataState to applyDataState for recoloring. The shared fields signalLevel, lastHasCellService
 * and isHidden are changed on the main thread, because pollConnectivity and applyDataState re-post
 * themselves there when called from elsewhere. Appearance prefs are read only while the view is
 * built, so refreshAppearance removes the window and builds a new one.
 */
package com.zenvilix.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PixelFormat
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.telephony.PhoneStateListener
import android.telephony.SignalStrength
import android.telephony.TelephonyCallback
import android.telephony.TelephonyManager
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * Floating connectivity status bubble with three indicators:
 *
 *   ● Cell    ● Data    ● Screen
 *
 * Indicator order is fixed: cell, data, screen (always the same regardless of
 * bubble direction).
 *
 * Color coding (configurable via bubble_color_scheme):
 *   Green (#00ff88)  — okay / protected
 *   Yellow (#ffcc00) — degraded signal (cell and/or data)
 *   Red (#FF4136)    — critical
 *
 * Default scheme (user-configurable):
 *   Cell green     — SIM ready and a data network type is reported
 *   Cell yellow    — signal is weak (level 0 or 1)
 *   Cell red       — no cell service
 *   Data green     — active Wi-Fi/cellular network is VALIDATED and NOT_SUSPENDED
 *   Data yellow    — network not VALIDATED or suspended, OR weak cell signal on cellular
 *   Data red       — no active Wi-Fi or cellular network
 *   Screen green   — call screening ON ✓
 *   Screen red     — call screening OFF ✗
 *
 * Tap bubble → force real connectivity check (also updates Data color on result).
 * Tap X      → hide until cell or data is no longer fully good.
 * Drag       → reposition, position persisted.
 */
class ConnectivityBubbleService : Service() {

    private val TAG = "ZenviLix"
    private val CHANNEL_ID = "zenvilix_bubble"
    /**
     * startForeground rejects an id of zero, so this must stay nonzero.
     */
    private val NOTIF_ID   = 8881

    private lateinit var windowManager: WindowManager
    private var bubbleView: LinearLayout? = null
    /**
     * Assigned in addBubbleView, which onCreate runs before any poll or touch can read it. The
     * drag listener changes x and y in place and pushes them back through updateViewLayout.
     */
    private lateinit var windowParams: WindowManager.LayoutParams

    private var tvCell:   TextView? = null
    private var tvData:   TextView? = null
    private var tvScreen: TextView? = null

    /**
     * Set by the X control and cleared only in applyDataState when cell or data stops being fully
     * good, so a hidden bubble stays gone while everything is good.
     */
    private var isHidden = false
    /**
     * Cached so that renderCellIndicator can recolor the cell letter without being passed the
     * latest cell state.
     */
    private var lastHasCellService = false
    /**
     * Latest SignalStrength level. -1 means no reading yet, which falls outside 0..1 and so never
     * counts as weak.
     */
    private var signalLevel = -1

    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    private var telephonyManager: TelephonyManager? = null
    /** Holds either TelephonyCallback (API 31+) or PhoneStateListener (older), for unregistration. */
    private var telephonyCallback: Any? = null

    /**
     * Main-looper handler used for the periodic poll and to move work from other threads onto the
     * UI thread.
     */
    private val pollHandler = Handler(Looper.getMainLooper())
    /**
     * Re-posts itself after each run, which gives one poll every 20 seconds until onDestroy
     * removes it. Each posted copy reschedules itself, so it must be posted only once.
     */
    private val pollRunnable = object : Runnable {
        override fun run() {
            pollConnectivity()
            pollHandler.postDelayed(this, 20_000L)
        }
    }

    companion object {
        /**
         * Static handle to the running service for the companion helpers. It is set in onCreate
         * and cleared in onDestroy, so calls made while no service runs do nothing.
         */
        private var instance: ConnectivityBubbleService? = null

        fun start(context: Context) {
            // startForegroundService requires the service to call startForeground soon after
            // starting, which onCreate does right after creating the channel.
            context.startForegroundService(Intent(context, ConnectivityBubbleService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ConnectivityBubbleService::class.java))
        }

        fun updateState(hasCellService: Boolean, hasData: Boolean) {
            // The hop to the main thread happens inside applyDataState, so this may be called from
            // any thread.
            instance?.applyState(hasCellService, hasData)
        }

        fun updateScreeningState(enabled: Boolean) {
            // applyScreeningState does not switch threads, so callers must already be on the main
            // thread.
            instance?.applyScreeningState(enabled)
        }

        /** Rebuild bubble view so changed size/orientation/color prefs take effect. */
        fun refreshAppearance() {
            // Order matters: the old window goes before a new one is built from freshly read
            // prefs. The poll then recolors the new letters, which addBubbleView creates all in
            // the good color.
            instance?.let {
                it.removeBubbleView()
                it.addBubbleView()
                it.pollConnectivity()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        createNotificationChannel()
        // The notification channel must exist before this call. Promotion happens before the
        // overlay and listeners are set up.
        startForeground(NOTIF_ID, buildNotification())
        addBubbleView()

        val prefs = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        // Screening counts as on when the flag was never stored.
        applyScreeningState(prefs.getBoolean("enabled", true))

        // Colors cell and data at once instead of waiting for the first callback.
        pollConnectivity()
        registerNetworkCallback()
        registerSignalStrengthListener()
        // Runs a poll now and schedules the next one 20 seconds later, so two polls happen at
        // startup.
        pollHandler.post(pollRunnable)

        Log.d(TAG, "ConnectivityBubbleService started")
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * START_STICKY asks the system to recreate the service after it is killed. onCreate then
     * rebuilds the window and the listeners.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        super.onDestroy()
        // Stops the poll and unregisters both listeners before the view is removed. Clearing
        // instance stops companion calls from reaching this service.
        pollHandler.removeCallbacks(pollRunnable)
        unregisterNetworkCallback()
        unregisterSignalStrengthListener()
        instance = null
        removeBubbleView()
        Log.d(TAG, "ConnectivityBubbleService stopped")
    }

    // ── Network callback (fires on changes of networks with INTERNET) ────────

    private fun registerNetworkCallback() {
        try {
            connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Only networks with the INTERNET capability trigger events.
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            // Each event simply triggers a full poll, which reads the active network again and
            // ignores the Network argument. These callbacks arrive off the main thread, and
            // pollConnectivity re-posts itself.
            networkCallback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) = pollConnectivity()
                override fun onLost(n: Network) = pollConnectivity()
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) = pollConnectivity()
            }
            // Failures are logged and ignored. The 20-second poll still updates the indicators.
            connectivityManager?.registerNetworkCallback(request, networkCallback!!)
        } catch (e: Exception) {
            Log.e(TAG, "registerNetworkCallback failed: ${e.message}")
        }
    }

    private fun unregisterNetworkCallback() {
        // Exceptions from unregistering are ignored. The field is nulled either way, so a second
        // call does nothing.
        try { networkCallback?.let { connectivityManager?.unregisterNetworkCallback(it) } }
        catch (_: Exception) {}
        networkCallback = null
    }

    // ── Signal-strength listener (updates cell yellow when signal weak) ──────

    private fun registerSignalStrengthListener() {
        // Without READ_PHONE_STATE no listener is registered. signalLevel then stays -1, and
        // weak-signal yellow never shows.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED) return
        try {
            telephonyManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
            // API 31 and up use TelephonyCallback delivered on the main executor, and older
            // releases use PhoneStateListener. Both store the level and then poll.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val cb = object : TelephonyCallback(), TelephonyCallback.SignalStrengthsListener {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                        // SignalStrength.level runs from 0 to 4. Levels 0 and 1 count as weak for
                        // both the cell and the data indicator.
                        signalLevel = signalStrength.level
                        pollConnectivity()
                    }
                }
                // Kept as Any so that unregistration can pick the matching type by cast.
                telephonyCallback = cb
                telephonyManager?.registerTelephonyCallback(mainExecutor, cb)
            } else {
                @Suppress("DEPRECATION")
                val listener = object : PhoneStateListener() {
                    override fun onSignalStrengthsChanged(signalStrength: SignalStrength) {
                        signalLevel = signalStrength.level
                        pollConnectivity()
                    }
                }
                telephonyCallback = listener
                @Suppress("DEPRECATION")
                telephonyManager?.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS)
            }
        } catch (e: Exception) {
            Log.e(TAG, "registerSignalStrengthListener failed: ${e.message}")
        }
    }

    private fun unregisterSignalStrengthListener() {
        try {
            // Uses the same SDK test as registration, so the cast matches the stored type. A null
            // or mismatched value just skips the call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (telephonyCallback as? TelephonyCallback)?.let { telephonyManager?.unregisterTelephonyCallback(it) }
            } else {
                @Suppress("DEPRECATION")
                (telephonyCallback as? PhoneStateListener)?.let { l ->
                    telephonyManager?.listen(l, PhoneStateListener.LISTEN_NONE)
                }
            }
        } catch (_: Exception) {}
        telephonyCallback = null
    }

    // ── Connectivity polling — populates Cell + Data indicators ──────────────

    enum class DataState { GOOD, DEGRADED, NONE }

    /**
     * Reads cell and data state fresh from the system services on every call instead of tracking
     * events, so every trigger gives the same result for the same system state.
     */
    private fun pollConnectivity() {
        // Network-callback events arrive on other threads. Re-posting keeps every view and field
        // update on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pollHandler.post { pollConnectivity() }
            return
        }
        val hasPhoneStatePermission = ContextCompat.checkSelfPermission(this,
            android.Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
        // Without the permission nothing updates, so the cell and data letters keep their last
        // colors, which at first is the good color.
        if (!hasPhoneStatePermission) return

        val tm = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        // A ready SIM whose data network type reads NETWORK_TYPE_UNKNOWN still counts as no cell
        // service.
        val cellRadioPresent = tm.simState == TelephonyManager.SIM_STATE_READY
                && tm.dataNetworkType != TelephonyManager.NETWORK_TYPE_UNKNOWN

        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the default active network is inspected. A null activeNetwork gives null caps and
        // therefore NONE.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        // The first matching case wins. For example, a validated, not-suspended Wi-Fi network is
        // GOOD whatever signalLevel is, while a validated cellular network at level 1 is DEGRADED.
        // A transport other than Wi-Fi or cellular, such as Ethernet, counts as NONE.
        val dataState: DataState = when {
            caps == null || (!caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                            && !caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) ->
                DataState.NONE
            // Captive portal or unverified → degraded (yellow)
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) -> DataState.DEGRADED
            // Suspended network → degraded (yellow)
            !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED) -> DataState.DEGRADED
            // Cellular with weak signal → degraded (yellow)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
              signalLevel in 0..1 -> DataState.DEGRADED
            else -> DataState.GOOD
        }
        applyDataState(cellRadioPresent, dataState)

        // Sync Screen indicator on each poll so Settings toggle changes are picked up within 20s
        val prefs = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        applyScreeningState(prefs.getBoolean("enabled", true))

        Log.d(TAG, "Bubble poll: cell=$cellRadioPresent data=$dataState signal=$signalLevel")
    }

    // ── Appearance helpers (read prefs, render consistent look) ──────────────

    private fun sizeTextSp(): Float {
        // Missing or unknown bubble_size values get the normal 11 sp text.
        val p = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        return when (p.getString("bubble_size", "normal")) {
            "small" -> 9f; "large" -> 14f; else -> 11f
        }
    }
    private fun sizePaddingPx(): Int {
        // Padding follows the same key. For example, large gives 16 px, and the layout adds 12
        // more on the left and right, for 28 px.
        val p = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        return when (p.getString("bubble_size", "normal")) {
            "small" -> 6; "large" -> 16; else -> 10
        }
    }
    /**
     * A stored null falls back to the default translucent dark color. The string is parsed with
     * Color.parseColor when the view is built.
     */
    private fun bubbleBgColor(): String =
        getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("bubble_bg_color", "#CC001427") ?: "#CC001427"
    /**
     * Any value other than vertical, including a missing one, means horizontal.
     */
    private fun isVerticalOrientation(): Boolean =
        getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
            .getString("bubble_orientation", "horizontal") == "vertical"

    /** Returns the good / marginal / bad status colors of the selected scheme. */
    private fun statusScheme(): StatusScheme {
        val p = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        // Only the four listed names are recognized. Any other value or a null gets the default
        // green, yellow and red scheme.
        return when (p.getString("bubble_color_scheme", "status") ?: "status") {
            "red"  -> StatusScheme(good = "#FF8A80", marginal = "#E53935", bad = "#4A0404")
            "blue" -> StatusScheme(good = "#4FC3F7", marginal = "#1565C0", bad = "#7B1E3A")
            "gray" -> StatusScheme(good = "#F5F5F5", marginal = "#9E9E9E", bad = "#1A1A1A")
            else   -> StatusScheme(good = "#00ff88", marginal = "#ffcc00", bad = "#FF4136")
        }
    }

    /**
     * Colors stay hex strings and are parsed on each use. Because statusScheme reads prefs on
     * every call, the next recolor picks up a scheme change without a rebuild.
     */
    private data class StatusScheme(val good: String, val marginal: String, val bad: String)

    // ── Bubble view ──────────────────────────────────────────────────────────

    private fun addBubbleView() {
        val prefs = getSharedPreferences("zenvilix", Context.MODE_PRIVATE)

        /**
         * An overlay window that never takes focus and lets touches outside it reach the apps
         * below. TYPE_APPLICATION_OVERLAY needs the draw-over-other-apps permission.
         */
        windowParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        ).apply {
            // With END gravity, x is the distance from the right edge. The defaults place the
            // bubble 24 px from the right and 148 px from the top.
            gravity = Gravity.END or Gravity.TOP
            x = prefs.getInt("bubble_pos_x", 24)
            y = prefs.getInt("bubble_pos_y", 148)
        }

        val sizeSp = sizeTextSp()
        val padPx  = sizePaddingPx()
        val vertical = isVerticalOrientation()

        val bg = android.graphics.drawable.GradientDrawable().apply {
            setColor(Color.parseColor(bubbleBgColor()))
            cornerRadius = 40f
        }

        /**
         * All three letters start in the good color until a poll or a state call recolors them.
         */
        val good = statusScheme().good

        tvCell = TextView(this).apply {
            // Minimalist mode shows dots instead of letters.
            text = if (prefs.getBoolean("bubble_minimalist", false)) "•" else "C"
            textSize = sizeSp; typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(good))
        }
        tvData = TextView(this).apply {
            text = if (prefs.getBoolean("bubble_minimalist", false)) "•" else "D"
            textSize = sizeSp; typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(good))
            // Each item after the first gets a leading gap of padPx+4: left padding in a row, or
            // top padding in a column.
            val (l, t, r, b) = spacingFor(vertical, padPx)
            setPadding(l, t, r, b)
        }
        tvScreen = TextView(this).apply {
            text = if (prefs.getBoolean("bubble_minimalist", false)) "•" else "S"
            textSize = sizeSp; typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(good))
            val (l, t, r, b) = spacingFor(vertical, padPx)
            setPadding(l, t, r, b)
        }
        /**
         * X gets no drag listener, so it handles only clicks.
         */
        val tvX = TextView(this).apply {
            text = if (prefs.getBoolean("bubble_minimalist", false)) "×" else "X"
            textSize = sizeSp; typeface = android.graphics.Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor("#AAAAAA"))
            val (l, t, r, b) = spacingFor(vertical, padPx)
            setPadding(l, t, r, b)
            setOnClickListener {
                // Only the view is hidden. Polling continues, and applyDataState unhides the
                // bubble once cell or data degrades.
                isHidden = true; bubbleView?.visibility = View.GONE
                Log.d(TAG, "Bubble hidden by user tap")
            }
        }

        val layout = LinearLayout(this).apply {
            orientation = if (vertical) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            background  = bg
            setPadding(padPx + 12, padPx, padPx + 12, padPx)

            // Close(X) comes first when vertical and last when horizontal
            if (vertical) {
                addView(tvX); addView(tvCell); addView(tvData); addView(tvScreen)
            } else {
                addView(tvCell); addView(tvData); addView(tvScreen); addView(tvX)
            }
        }
        bubbleView = layout

        /**
         * Drag state shared by the three indicator letters: the raw touch-down point and the
         * window position at touch-down.
         */
        var dX = 0f; var dY = 0f; var sX = 0; var sY = 0
        val drag = View.OnTouchListener { _, e ->
            when (e.action) {
                MotionEvent.ACTION_DOWN -> { dX = e.rawX; dY = e.rawY; sX = windowParams.x; sY = windowParams.y; true }
                MotionEvent.ACTION_MOVE -> {
                    // Movement is subtracted because x counts from the right edge. For example,
                    // start x 24 and a 10 px move to the right gives 24 + (-10) = 14.
                    windowParams.x = sX + (dX - e.rawX).toInt()
                    // With TOP gravity, y grows downward, so the movement is added directly.
                    windowParams.y = sY + (e.rawY - dY).toInt()
                    try { windowManager.updateViewLayout(layout, windowParams) } catch (_: Exception) {}
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Saved on every release, taps included, so that the next rebuild restores the
                    // spot.
                    prefs.edit().putInt("bubble_pos_x", windowParams.x).putInt("bubble_pos_y", windowParams.y).apply()
                    // Force real reachability check on tap (small movement threshold to distinguish tap from drag)
                    if (Math.abs(e.rawX - dX) + Math.abs(e.rawY - dY) < 20f) {
                        // A tap is total x plus y travel under 20 px. For example, 8 px right and
                        // 6 px down adds up to 14, which counts as a tap.
                        checkRealConnectivity()
                    }
                    true
                }
                else -> false
            }
        }
        tvCell?.setOnTouchListener(drag)
        tvData?.setOnTouchListener(drag)
        tvScreen?.setOnTouchListener(drag)

        /**
         * A failure here is only logged. Recoloring goes on against the detached views.
         */
        try { windowManager.addView(layout, windowParams) }
        catch (e: Exception) { Log.e(TAG, "addBubbleView failed: ${e.message}") }
    }

    /**
     * Returns left, top, right and bottom padding, for destructuring.
     */
    private fun spacingFor(vertical: Boolean, padPx: Int): IntArray =
        if (vertical) intArrayOf(0, padPx + 4, 0, 0) else intArrayOf(padPx + 4, 0, 0, 0)

    private fun removeBubbleView() {
        // bubbleView is nulled even when removal fails, so a rebuild starts fresh.
        try { bubbleView?.let { windowManager.removeView(it) } }
        catch (e: Exception) { Log.e(TAG, "removeBubbleView failed: ${e.message}") }
        bubbleView = null
    }

    // ── Public API: cell + data state ────────────────────────────────────────

    /** Two-state API: hasData=true maps DataState.GOOD; false maps DataState.NONE. */
    fun applyState(hasCellService: Boolean, hasData: Boolean) {
        // For example, applyState(true, false) shows the data letter in the bad color, and the
        // cell letter follows signalLevel.
        applyDataState(hasCellService, if (hasData) DataState.GOOD else DataState.NONE)
    }

    /**
     * Can be called from any thread. Off-main calls are re-posted with the same arguments.
     */
    fun applyDataState(hasCellService: Boolean, dataState: DataState) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pollHandler.post { applyDataState(hasCellService, dataState) }
            return
        }
        // Stored before rendering because renderCellIndicator reads this field, not the argument.
        lastHasCellService = hasCellService
        val s = statusScheme()
        val dataColor = when (dataState) {
            DataState.GOOD     -> Color.parseColor(s.good)
            DataState.DEGRADED -> Color.parseColor(s.marginal)
            DataState.NONE     -> Color.parseColor(s.bad)
        }
        tvData?.setTextColor(dataColor)
        renderCellIndicator()

        // Auto-show a hidden bubble once cell is missing or data is not GOOD.
        if (isHidden && (!hasCellService || dataState != DataState.GOOD)) {
            isHidden = false
            bubbleView?.visibility = View.VISIBLE
        }
        // Makes the bubble visible on every update while it is not hidden.
        if (!isHidden) {
            bubbleView?.visibility = View.VISIBLE
        }
    }

    /** Cell strength: yellow if weak (level 0-1); red if no service; green otherwise. */
    private fun renderCellIndicator() {
        val s = statusScheme()
        // No service is checked before weak signal. A level of -1 (no reading yet) gives the good
        // color.
        val cellColor = when {
            !lastHasCellService       -> Color.parseColor(s.bad)
            signalLevel in 0..1       -> Color.parseColor(s.marginal)
            else                      -> Color.parseColor(s.good)
        }
        tvCell?.setTextColor(cellColor)
    }

    /**
     * Real reachability check: server GET ping with 4s timeout.
     * Runs in background thread, posts result to main thread for UI update.
     * On success: D turns green (overrides any degraded state).
     * On failure: D and C turn red (overrides any green).
     */
    private fun checkRealConnectivity() {
        // Runs on a new thread per tap because the request can block for up to the connect and
        // read timeouts, about 8 seconds.
        Thread {
            var reachable = false
            try {
                val url = java.net.URL("https://api.status-ping.example/ping")
                val c = url.openConnection() as java.net.HttpURLConnection
                c.requestMethod = "GET"
                c.connectTimeout = 4000
                c.readTimeout = 4000
                // Only HTTP 200 counts as reachable. disconnect runs even when reading the
                // response code throws.
                reachable = try { c.responseCode == 200 } finally { c.disconnect() }
            } catch (_: Exception) {
                reachable = false
            }
            // The colors set here last only until the next poll. That comes within 20 seconds, or
            // sooner on any network or signal event.
            Handler(Looper.getMainLooper()).post {
                val s = statusScheme()
                val color = if (reachable) Color.parseColor(s.good) else Color.parseColor(s.bad)
                tvData?.setTextColor(color)
                if (!reachable) {
                    // Network unreachable → also force Cell to red (signal can still read but data is broken)
                    tvCell?.setTextColor(color)
                }
                Log.d(TAG, "Real connectivity check (on tap): reachable=$reachable")
            }
        }.start()
    }

    /** Screen indicator: green if screening ON, red if OFF. */
    fun applyScreeningState(enabled: Boolean) {
        // Touches a view without switching threads. onCreate and pollConnectivity call it on the
        // main thread.
        val s = statusScheme()
        val screenColor = if (enabled) Color.parseColor(s.good) else Color.parseColor(s.bad)
        tvScreen?.setTextColor(screenColor)
    }

    private fun createNotificationChannel() {
        // Minimum importance, no badge and secret lock-screen visibility keep the required
        // foreground notification quiet.
        val channel = NotificationChannel(CHANNEL_ID, "ZenviLix Status Bubble", NotificationManager.IMPORTANCE_MIN).apply {
            setShowBadge(false); lockscreenVisibility = Notification.VISIBILITY_SECRET
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    /**
     * Silent and ongoing. Its channel must already exist, which onCreate ensures before calling
     * startForeground.
     */
    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("ZenviLix")
            .setContentText("Connectivity monitoring active")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setSilent(true).setOngoing(true).build()
}
