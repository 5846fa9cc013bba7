/*
 * Answers whether the app is ready by checking three gates in order: stored consent, the system
 * grants it needs, and a saved login token. isLive combines them into one boolean, and
 * blockingGate names the first one that fails, so both agree on what counts as ready. Every call
 * reads the "zenvilix" preferences and system services afresh; nothing is cached.
 */
package com.zenvilix.app

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat

/**
 * Reports whether the app is fully set up.
 *
 * Any failure while checking counts as "not live".
 */
object SetupGate {
    private const val PREFS = "zenvilix"
    const val KEY_CONSENT = "consent_accepted"
    fun consentGiven(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored answer, true or false, always wins. Only when the key was never written are
        // onboarding_complete and auth_token checked; when both are set, consent is saved as true
        // so later calls return it directly.
        if (prefs.contains(KEY_CONSENT)) return prefs.getBoolean(KEY_CONSENT, false)
        val legacyDone = prefs.getBoolean("onboarding_complete", false)
        val legacyToken = prefs.getString("auth_token", "")
        if (legacyDone && !legacyToken.isNullOrEmpty()) {
            prefs.edit().putBoolean(KEY_CONSENT, true).apply()
            return true
        }
        return false
    }

    fun setConsent(ctx: Context, accepted: Boolean) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_CONSENT, accepted).apply()
    }

    fun permissionsGranted(ctx: Context): Boolean {
        return try {
            val roleOk = ctx.getSystemService(RoleManager::class.java)
                ?.isRoleHeld(RoleManager.ROLE_CALL_SCREENING) == true
            val pm = ctx.getSystemService(Context.POWER_SERVICE) as PowerManager
            val battOk = pm.isIgnoringBatteryOptimizations(ctx.packageName)
            val contactsOk = ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
            val overlayOk = Settings.canDrawOverlays(ctx)
            roleOk && battOk && contactsOk && overlayOk
        } catch (t: Throwable) {
            false
        }
    }

    fun loggedIn(ctx: Context): Boolean {
        val token = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("auth_token", "")
        return !token.isNullOrEmpty()
    }

    /** True only if consent, permissions and login are all in place. */
    fun isLive(ctx: Context): Boolean = try {
        consentGiven(ctx) && permissionsGranted(ctx) && loggedIn(ctx)
    } catch (t: Throwable) {
        false
    }

    /** Which step is blocking, or "none". */
    fun blockingGate(ctx: Context): String = when {
        !consentGiven(ctx) -> "consent"
        !permissionsGranted(ctx) -> "permissions"
        !loggedIn(ctx) -> "login"
        else -> "none"
    }
}
