package com.zenvilix.app

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread

/**
 * Writes uncaught exceptions to a local crash file together with a rolling in-memory breadcrumb trail,
 * and uploads the pending report later.
 */
object CrashReporter {

    private const val CRASH_FILE = "zenvilix_crash.txt"
    private const val MAX_BREADCRUMBS = 200
    private const val MAX_BYTES = 200_000L

    /**
     * US locale keeps the timestamp digits ASCII whatever the device language.
     */
    private val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    /**
     * Guarded by its own monitor; log and breadcrumbText both lock it, and so does every use of
     * fmt, which is not thread-safe.
     */
    private val breadcrumbs = ArrayDeque<String>()

    private fun crashFile(context: Context) = File(context.filesDir, CRASH_FILE)

    /** Installs a default uncaught-exception handler that records the crash, then chains to the previous one. */
    fun install(context: Context) {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                val sw = StringWriter()
                error.printStackTrace(PrintWriter(sw))
                val versionName = try {
                    val pi = context.packageManager.getPackageInfo(context.packageName, 0)
                    "${pi.versionName} (${pi.longVersionCode})"
                } catch (e: Throwable) { "unknown" }
                val report = buildString {
                    append("\n===== CRASH ${synchronized(breadcrumbs) { fmt.format(Date()) }} =====\n")
                    append("thread : ${thread.name}\n")
                    append("app    : $versionName\n")
                    append("device : ${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})\n")
                    append(sw.toString())
                    // Includes the breadcrumb trail as it stood at the moment of the crash.
                    append(breadcrumbText())
                }
                val f = crashFile(context)
                // Past 200,000 bytes the file is emptied first, so it holds at most about that
                // much plus one report.
                if (f.exists() && f.length() > MAX_BYTES) f.writeText("")
                f.appendText(report)
            } catch (_: Throwable) {
                // Crash handler must never throw.
            }
            // Hand off to the previous handler after writing.
            previous?.uncaughtException(thread, error)
        }
    }

    /** Append a breadcrumb, dropping the oldest one when the buffer is full. */
    fun log(tag: String, msg: String) {
        synchronized(breadcrumbs) {
            // Holds at most 200 entries; the oldest is evicted first.
            if (breadcrumbs.size >= MAX_BREADCRUMBS) breadcrumbs.removeFirst()
            breadcrumbs.addLast("${fmt.format(Date())} [$tag] $msg")
        }
        Log.d("ZenviLix", "[$tag] $msg")
    }

    /** Runs the block and logs a SLOW breadcrumb when it took at least warnAboveMs. */
    inline fun <T> timed(tag: String, warnAboveMs: Long = 500, block: () -> T): T {
        val t0 = System.currentTimeMillis()
        try {
            return block()
        } finally {
            val dt = System.currentTimeMillis() - t0
            if (dt >= warnAboveMs) log(tag, "SLOW ${dt}ms")
        }
    }

    /** Snapshot the breadcrumb trail as a text block. */
    fun breadcrumbText(): String = synchronized(breadcrumbs) {
        if (breadcrumbs.isEmpty()) "" else "\n----- BREADCRUMBS -----\n" + breadcrumbs.joinToString("\n") + "\n"
    }

    /** Uploads the pending crash file plus current breadcrumbs on a background thread, clearing the file on success. */
    fun uploadPending(context: Context) {
        val crashFile = runCatching { crashFile(context).readText() }.getOrDefault("")
        val breadcrumbText = breadcrumbText()
        // Breadcrumbs are sent even when no crash file exists.
        val crashText = crashFile + breadcrumbText
        // Nothing is sent when both the file and the trail are blank.
        if (crashText.isBlank()) return
        val prefs = context.getSharedPreferences("zenvilix", Context.MODE_PRIVATE)
        val authToken = prefs.getString("auth_token", null)
        // Without a token the report stays on disk for a later attempt.
        if (authToken.isNullOrBlank()) return
        // Network I/O runs off the caller's thread; the method returns at once.
        thread {
            try {
                val conn = URL("https://api.callguard.example/log_upload").openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $authToken")
                conn.setRequestProperty("Content-Type", "text/plain")
                conn.doOutput = true
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                val code = try {
                    // The tag line goes before the report body.
                    conn.outputStream.use { it.write("[BLOCKER]\n$crashText".toByteArray(Charsets.UTF_8)) }
                    conn.responseCode
                } finally { conn.disconnect() }
                if (code in 200..299) {
                    // Clear only after a confirmed upload so a network failure does not lose the crash.
                    crashFile(context).writeText("")
                }
            } catch (e: Exception) {
                Log.d("ZenviLix", "Crash upload failed: ${e.message}")
            }
        }
    }
}
