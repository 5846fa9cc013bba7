/*
 * Runs as a coroutine WorkManager job. Each run first checks the battery-optimization exemption,
 * the call screening role and contacts permission, and posts an alert for any that is missing.
 * Then, if an auth token is stored, it sends a heartbeat GET and applies the JSON reply. Reply
 * flags trigger local actions, each followed by an ack POST. The reply's counts drive a badge
 * notification, and its tier, feature and do-not-disturb fields go into the same private
 * SharedPreferences that hold the revoke counters between runs. Network failures and 4xx/5xx
 * statuses return retry; a reply that fails to parse still returns success.
 */
package com.zenvilix.app

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

/**
 * Every field is a constant, so counters, timestamps and server-supplied settings survive between
 * runs only through SharedPreferences.
 */
class HeartbeatWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        /**
         * The badge notification's ID, public so code outside this class can target the same
         * notification.
         */
        const val NOTIF_BADGE_ID = 2005
    }

    private val TAG             = "ZenviLix"
    /**
     * Every notification in this class posts to this channel, which ensureNotificationChannel
     * creates before anything is posted.
     */
    private val CHANNEL_ID      = "zenvilix_alerts"
    /**
     * IDs must stay distinct from each other and from NOTIF_BADGE_ID: each is both a notification
     * ID and a PendingIntent request code.
     */
    private val NOTIF_ROLE       = 2001
    private val NOTIF_CONTACTS   = 2002
    private val NOTIF_BATTERY    = 2003
    private val NOTIF_VOICEMAIL  = 2004
    private val NOTIF_UPDATE     = 2006
    /**
     * Compared against the time since battery_confirmed_at, which is refreshed on every run that
     * finds the exemption held.
     */
    private val BATTERY_GRACE_MS = 3_600_000L  // 1 hour post-grant grace period

    override suspend fun doWork(): Result {
        // The checks and the reply parsing all read and write this one preferences file; edits use
        // apply, so they reach disk asynchronously but are visible to later reads in this process
        // at once.
        val prefs = applicationContext.getSharedPreferences(
            "zenvilix", Context.MODE_PRIVATE)
        // Read here but only consulted after the checks, so permission alerts still post when no
        // token is stored.
        val token = prefs.getString("auth_token", null)

        // Ensure notification channel exists
        ensureNotificationChannel()

        // Permission checks — always run, token not required
        checkBattery(prefs)
        checkRole(prefs)
        checkContacts(prefs)

        // Heartbeat — requires auth token
        if (token == null) {
            // Returning success rather than retry keeps a missing token from triggering
            // WorkManager backoff.
            CrashReporter.log("HB", "No token - skipping heartbeat")
            return Result.success()
        }
        return try {
            CrashReporter.log("HB", "Sending heartbeat")
            // A failed lookup or a null versionName sends an empty version parameter instead of
            // failing the heartbeat.
            val versionName = try {
                applicationContext.packageManager
                    .getPackageInfo(applicationContext.packageName, 0).versionName ?: ""
            } catch (e: Exception) { "" }
            val fcmToken = prefs.getString("fcm_token", "") ?: ""
            // The offset is in milliseconds at the current instant, so daylight saving is
            // included; e.g. UTC−5 gives −18,000,000 / 60,000 = −300, and +5:30 gives 330.
            val utcOffsetMinutes = java.util.TimeZone.getDefault()
                .getOffset(System.currentTimeMillis()) / 60_000

            // Both string parameters are URL-encoded; the offset is an integer and needs no
            // encoding.
            val url = java.net.URL("https://api.callscreen.example/heartbeat?version=${
                java.net.URLEncoder.encode(versionName, "UTF-8")
            }&fcm_token=${
                java.net.URLEncoder.encode(fcmToken, "UTF-8")
            }&utc_offset_minutes=$utcOffsetMinutes")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod  = "GET"
            // The same token is passed on to each ackFlag call for this reply.
            conn.setRequestProperty("Authorization", "Bearer $token")
            // Connect and read each wait up to 10 s, so a stalled server can hold this run for a
            // while before the outer catch turns it into a retry.
            conn.connectTimeout = 10_000
            conn.readTimeout    = 10_000
            // Reading responseCode sends the request and blocks until the status line arrives.
            val code = conn.responseCode
            // HttpURLConnection's inputStream throws for 4xx/5xx statuses, so those reach the
            // outer catch and retry, after the finally has released the connection. Only other
            // non-200 statuses reach the check below.
            val body = try { conn.inputStream.bufferedReader().readText().trim() } finally { conn.disconnect() }
            // The whole body, including counts and voicemail caller names, goes into the log.
            CrashReporter.log("HB", "Response $code body=$body")
            // Reached only for statuses that don't make inputStream throw; e.g. a 204 gives an
            // empty body and returns retry here.
            if (code != 200) return Result.retry()

            // Parse flags from heartbeat response
            // Flags signal Android to take actions and are ACKed after processing
            try {
                // A body that isn't a JSON object throws here and lands in the inner catch, so the
                // run still succeeds with no preferences changed.
                val resp = org.json.JSONObject(body)

                // force_log_dump — upload log immediately and ACK
                if (resp.optBoolean("force_log_dump", false)) {
                    CrashReporter.log("HB", "force_log_dump received — uploading log")
                    // If this throws, the ack and every later step of the reply are skipped by the
                    // inner catch.
                    CrashReporter.uploadPending(applicationContext)
                    ackFlag(token, "force_log_dump")
                }

                // force_sync — enqueue ContactSyncWorker and ACK
                if (resp.optBoolean("force_sync", false)) {
                    CrashReporter.log("HB", "force_sync received — enqueuing ContactSyncWorker")
                    // A plain enqueue, not unique work, so each force_sync reply adds another
                    // ContactSyncWorker request.
                    val syncRequest = OneTimeWorkRequest.Builder(ContactSyncWorker::class.java).build()
                    WorkManager.getInstance(applicationContext).enqueue(syncRequest)
                    ackFlag(token, "force_sync")
                }

                // force_update — post a notification that opens the Play Store, and ACK
                if (resp.optBoolean("force_update", false)) {
                    CrashReporter.log("HB", "force_update received — posting update notification")
                    val intent = Intent(Intent.ACTION_VIEW,
                        android.net.Uri.parse("market://details?id=com.zenvilix.app"))
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // A background worker may not start an activity, so the store opens when the
                    // user taps this notification.
                    val pi = PendingIntent.getActivity(applicationContext, NOTIF_UPDATE, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // Reusing NOTIF_UPDATE as the notification ID means a repeated flag replaces
                    // the existing update notification instead of stacking another.
                    val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("ZenviLix: Update Required")
                        .setContentText("A new version of ZenviLix is available. Tap to update.")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build()
                    (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                        as NotificationManager).notify(NOTIF_UPDATE, notif)
                    ackFlag(token, "force_update")
                }

                // new_voicemail_pending — post a notification for the new voicemail
                if (resp.optBoolean("new_voicemail_pending", false)) {
                    // Missing fields fall back to a generic caller label and ID 0; the ID is only
                    // logged, not used in the notification.
                    val caller = resp.optString("new_voicemail_caller", "Unknown caller")
                    val vmId = resp.optInt("new_voicemail_id", 0)
                    CrashReporter.log("HB", "new_voicemail_pending received: caller=$caller vm_id=$vmId")
                    val msg = "New voicemail from $caller. Tap to listen."
                    // Tapping opens the voicemail admin page
                    val tapIntent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://callscreen.example/vmadmin.html"))
                    tapIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    // Every voicemail uses the same ID, so a newer one replaces the older
                    // notification and its tap target.
                    val pi = PendingIntent.getActivity(applicationContext, NOTIF_VOICEMAIL, tapIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("📬 ZenviLix: New Voicemail")
                        .setContentText(msg)
                        .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setContentIntent(pi)
                        .setAutoCancel(true)
                        .build()
                    (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                        .notify(NOTIF_VOICEMAIL, notif)
                    ackFlag(token, "new_voicemail_pending")
                }

                // Unseen counts for Blocked + Voicemail tabs — skip overwrite if the inbox was just marked opened
                val lastMark = prefs.getLong("last_mark_opened_at", 0L)
                // The guard is on when last_mark_opened_at is within 10 s; e.g. marked 4,000 ms
                // ago gives 4,000 <= 10,000, so counts and badge are left untouched this run. The
                // default 0 makes the difference huge, so the guard stays off until a mark is
                // recorded.
                val markGuardActive = (System.currentTimeMillis() - lastMark) <= 10_000L
                if (!markGuardActive) {
                    // Absent counts read as 0, so a reply without them clears the stored counts
                    // and, through updateAppBadge, the badge.
                    val blockedCount = resp.optInt("new_blocked_count", 0)
                    val vmCount      = resp.optInt("new_voicemail_count", 0)
                    // Stored for other readers; it does not feed the badge total.
                    val vmUnread     = resp.optInt("unread_voicemail_count", 0)
                    prefs.edit()
                        .putInt("badge_blocked_count", blockedCount)
                        .putInt("badge_voicemail_count", vmCount)
                        .putInt("unread_voicemail_count", vmUnread)
                        .apply()
                    // e.g. 2 blocked + 1 voicemail posts a badge of 3; 0 + 0 cancels it.
                    updateAppBadge(blockedCount + vmCount)
                }

                // Parse DND exempt numbers into a fresh local set
                val exemptArr = resp.optJSONArray("dnd_exempt_numbers")
                // Built fresh so the stored set is replaced, not merged; a missing array stores an
                // empty set. In the edit below, most keys fall back to their current stored value
                // when absent, but dnd_active, ring_duration, dnd_until, ring_duration_until and
                // friends_nag_enabled fall back to fixed defaults, so a reply lacking them resets
                // them.
                val newExempt = mutableSetOf<String>()
                if (exemptArr != null) {
                    // Entries are stored as given, so duplicates collapse only when the strings
                    // are identical.
                    for (i in 0 until exemptArr.length()) {
                        newExempt.add(exemptArr.getString(i))
                    }
                }

                // Update tier/feature flags
                prefs.edit()
                    .putString("user_tier",
                        resp.optString("tier", prefs.getString("user_tier", "free")))
                    .putBoolean("friends_active",
                        resp.optBoolean("friends_active", prefs.getBoolean("friends_active", false)))
                    .putBoolean("auto_screen",
                        resp.optBoolean("auto_screen", prefs.getBoolean("auto_screen", false)))
                    .putBoolean("mmi_onboarding",
                        resp.optBoolean("mmi_onboarding", prefs.getBoolean("mmi_onboarding", false)))
                    .putBoolean("mmi_force_fail",
                        resp.optBoolean("mmi_force_fail", prefs.getBoolean("mmi_force_fail", false)))
                    .putBoolean("setup_button",
                        resp.optBoolean("setup_button", prefs.getBoolean("setup_button", true)))
                    .putBoolean("dnd_enabled",
                        resp.optBoolean("dnd_enabled", prefs.getBoolean("dnd_enabled", false)))
                    .putBoolean("dnd_active",
                        resp.optBoolean("dnd_active", false))
                    .putString("dnd_start",
                        resp.optString("dnd_start", prefs.getString("dnd_start", "22:00")))
                    .putString("dnd_end",
                        resp.optString("dnd_end", prefs.getString("dnd_end", "08:00")))
                    .putInt("ring_duration",
                        resp.optInt("ring_duration", 0))
                    .putString("dnd_until",
                        resp.optString("dnd_until", ""))
                    .putString("ring_duration_until",
                        resp.optString("ring_duration_until", ""))
                    .putStringSet("dnd_exempt_numbers", newExempt)
                    .putBoolean("friends_nag_enabled",
                        resp.optBoolean("friends_nag_enabled", true))
                    .apply()

                // Free tier nag — server decides timing
                if (resp.optBoolean("show_free_nag", false)) {
                    // Only ever set here; a reply without show_free_nag leaves an earlier pending
                    // nag and its block count in place.
                    prefs.edit()
                        .putBoolean("pending_free_nag", true)
                        .putInt("pending_free_nag_blocks",
                            resp.optInt("blocks_lifetime", 0))
                        .apply()
                }
            } catch (e: Exception) {
                // Anything done earlier in the block stays applied: flags already acted on and
                // acked are not undone, and the badge and counts may already be updated.
                CrashReporter.log("HB", "Flag parse error: ${e.message}")
                // Non-fatal - don't retry just for flag parse failure
            }

            Result.success()
        } catch (e: Exception) {
            CrashReporter.log("HB", "Exception: ${e.message}")
            // Covers network errors and the 4xx/5xx throw from inputStream; WorkManager
            // reschedules using the request's backoff policy.
            Result.retry()
        }
    }

    // Update the ZenviLix app icon badge count via a silent notification
    // total = new_blocked_count + new_voicemail_count from heartbeat
    private fun updateAppBadge(total: Int) {
        // The badge is an ongoing low-priority notification whose number launchers can show on the
        // icon.
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager
        // Zero or negative totals cancel the notification instead of posting, so a cleared count
        // removes the badge.
        if (total <= 0) {
            nm.cancel(NOTIF_BADGE_ID)
            return
        }
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        val pi = PendingIntent.getActivity(applicationContext, NOTIF_BADGE_ID, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The text pluralizes on the count: 1 gives "1 new item", 3 gives "3 new items".
        // setOnlyAlertOnce keeps count updates from alerting again while the notification is still
        // showing, and autoCancel false keeps it after a tap.
        val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("ZenviLix")
            .setContentText("$total new item${if (total == 1) "" else "s"} — tap to check")
            .setNumber(total)  // drives icon badge count on supported launchers
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .setOnlyAlertOnce(true)
            .setAutoCancel(false)
            .build()
        nm.notify(NOTIF_BADGE_ID, notif)
    }

    /**
     * Called only after the flag's local action has returned; failures are logged and swallowed,
     * so an ack problem never changes the heartbeat result.
     */
    private fun ackFlag(token: String, flag: String) {
        try {
            val url = java.net.URL("https://api.callscreen.example/heartbeat/ack?flag=$flag")
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.requestMethod  = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5_000
            conn.readTimeout    = 5_000
            // disconnect runs even if reading the status throws, and that exception then reaches
            // the catch below.
            try { conn.responseCode } finally { conn.disconnect() }   // trigger the request
            CrashReporter.log("HB", "ACK sent for $flag")
        } catch (e: Exception) {
            // Non-fatal
            CrashReporter.log("HB", "ACK failed for $flag: ${e.message}")
        }
    }

    /**
     * When not exempt and outside the grace window, it raises battery_revoke_count and posts an
     * alert. When exempt, it resets the counter and stamps battery_confirmed_at, which starts the
     * grace window for later runs.
     */
    private fun checkBattery(prefs: android.content.SharedPreferences) {
        try {
            val pm = applicationContext.getSystemService(Context.POWER_SERVICE)
                as android.os.PowerManager
            val exempt = pm.isIgnoringBatteryOptimizations(applicationContext.packageName)
            CrashReporter.log("HB", "Battery exempt: $exempt")

            if (!exempt) {
                // Grace period: skip alert if exemption was confirmed recently
                // (user may have just granted it via system dialog)
                val confirmedAt = prefs.getLong("battery_confirmed_at", 0L)
                val gracePeriodActive = (System.currentTimeMillis() - confirmedAt) < BATTERY_GRACE_MS
                // The confirmedAt > 0 test excludes the never-confirmed case. E.g. confirmed 30
                // min ago gives 1,800,000 < 3,600,000, so the alert is skipped and the count is
                // not raised; at 90 min the alert posts.
                if (confirmedAt > 0 && gracePeriodActive) {
                    CrashReporter.log("HB", "Battery not exempt but in grace period (${(System.currentTimeMillis() - confirmedAt) / 1000}s) - skipping alert")
                    return
                }
                // The count is only logged here; unlike in checkRole, it doesn't change the
                // message.
                val count = prefs.getInt("battery_revoke_count", 0) + 1
                prefs.edit().putInt("battery_revoke_count", count).apply()
                CrashReporter.log("HB", "Battery exemption lost - revoke count=$count")
                // Capitalizes the first character of the device maker's name for the message.
                val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                val msg = "$mfr removed ZenviLix's battery exemption. Screening may stop working overnight. Tap to restore."
                // Opens the system prompt that asks to exempt this package directly.
                val intent = Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = android.net.Uri.parse("package:${applicationContext.packageName}")
                }
                val pi = PendingIntent.getActivity(applicationContext, NOTIF_BATTERY, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("⚠ ZenviLix: Battery Exemption Lost")
                    .setContentText(msg)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).notify(NOTIF_BATTERY, notif)
            } else {
                // Exemption confirmed — reset counter and record timestamp for grace period
                prefs.edit()
                    .putInt("battery_revoke_count", 0)
                    .putLong("battery_confirmed_at", System.currentTimeMillis())
                    .apply()
            }
        } catch (e: Exception) {
            CrashReporter.log("HB", "Battery check error: ${e.message}")
        }
    }

    /**
     * Re-checked on every run: each run without the role posts again and raises role_revoke_count,
     * which drops to 0 once the role is held.
     */
    private fun checkRole(prefs: android.content.SharedPreferences) {
        try {
            val roleManager = applicationContext.getSystemService(android.app.role.RoleManager::class.java)
            val held = roleManager.isRoleHeld(android.app.role.RoleManager.ROLE_CALL_SCREENING)
            if (!held) {
                val count = prefs.getInt("role_revoke_count", 0) + 1
                prefs.edit().putInt("role_revoke_count", count).apply()
                CrashReporter.log("HB", "Role lost - revoke count=$count")
                val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                // E.g. on the third consecutive run without the role, count is 3 and the longer
                // message naming the count is used.
                val msg = if (count >= 3) {
                    "$mfr has revoked ZenviLix's call screening permission $count times. " +
                    "This is $mfr's behavior, not a ZenviLix bug. Tap to restore protection."
                } else {
                    "ZenviLix call screening was disabled by $mfr. Tap to restore."
                }
                // A tap opens the main activity, clearing activities above it, rather than a role
                // request.
                val intent = Intent(applicationContext, MainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                               Intent.FLAG_ACTIVITY_CLEAR_TOP
                val pi = PendingIntent.getActivity(applicationContext, NOTIF_ROLE, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("⚠ ZenviLix: Screening Disabled")
                    .setContentText(msg)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).notify(NOTIF_ROLE, notif)
            } else {
                // Role held — reset revoke counter
                prefs.edit().putInt("role_revoke_count", 0).apply()
            }
        } catch (e: Exception) {
            CrashReporter.log("HB", "Role check error: ${e.message}")
        }
    }

    /**
     * READ_CONTACTS is a runtime permission, so the tap target is this package's app details
     * settings page, where it can be granted again.
     */
    private fun checkContacts(prefs: android.content.SharedPreferences) {
        try {
            val granted = androidx.core.content.ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.READ_CONTACTS
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            if (!granted) {
                // The counter is only logged; the message is the same at every count.
                val count = prefs.getInt("contacts_revoke_count", 0) + 1
                prefs.edit().putInt("contacts_revoke_count", count).apply()
                CrashReporter.log("HB", "Contacts permission lost - revoke count=$count")
                val mfr = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
                val msg = "$mfr revoked ZenviLix's contacts access. Your whitelist cannot sync. Tap to restore."
                val intent = Intent(
                    android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = android.net.Uri.parse("package:${applicationContext.packageName}")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                }
                val pi = PendingIntent.getActivity(applicationContext, NOTIF_CONTACTS, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                val notif = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert)
                    .setContentTitle("⚠ ZenviLix: Contacts Access Lost")
                    .setContentText(msg)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(msg))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                    as NotificationManager).notify(NOTIF_CONTACTS, notif)
            } else {
                // Permission granted — reset counter
                prefs.edit().putInt("contacts_revoke_count", 0).apply()
            }
        } catch (e: Exception) {
            CrashReporter.log("HB", "Contacts check error: ${e.message}")
        }
    }

    /**
     * Called on every run; creating a channel whose ID already exists doesn't duplicate it, and
     * the importance set here doesn't override a user's later change.
     */
    private fun ensureNotificationChannel() {
        val channel = android.app.NotificationChannel(
            CHANNEL_ID, "ZenviLix Alerts",
            NotificationManager.IMPORTANCE_HIGH
        ).apply { description = "Permission and screening status alerts" }
        (applicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
            as NotificationManager).createNotificationChannel(channel)
    }
}
