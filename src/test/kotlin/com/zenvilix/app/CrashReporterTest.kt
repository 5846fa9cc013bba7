/*
 * Checks CrashReporter's crash file, breadcrumb trail, slow-block logging and pending upload
 * against the backend stub. The file under filesDir is the state that install writes,
 * uploadPending reads and a successful upload empties.
 */
package com.zenvilix.app

import backend.BackendStub
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    private val crashFile get() = File(app.filesDir, "zenvilix_crash.txt")

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
    }

    @Test
    fun uncaughtExceptionWritesAReportAndReachesThePreviousHandler() {
        val reached = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // The handler that was in place before install must still get the exception after the
        // report is written. It is restored in finally so that later tests see the original
        // handler.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> reached += e }
        CrashReporter.install(app)
        CrashReporter.log("CRASHTEST", "just before")
        // A leftover of 200,001 characters is written first. The report must still start with the
        // crash header, so that leftover must not come ahead of it.
        crashFile.writeText("x".repeat(200_001))
        try {
            thread(name = "boom") { throw IllegalStateException("kaboom") }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
        val report = crashFile.readText()
        assertTrue(report.startsWith("\n===== CRASH "))
        for (part in listOf("thread : boom", "app    : 1.0", "device : ", "kaboom", "[CRASHTEST] just before")) assertTrue(part, part in report)
        assertEquals("kaboom", reached.single().message)
    }

    @Test
    fun breadcrumbsKeepTheLatest200AndTimedLogsSlowBlocks() {
        // After 250 crumbs only the latest 200 remain: crumbs 0 to 49 are dropped and crumbs 50 to
        // 249 are kept.
        repeat(250) { CrashReporter.log("TRAIL", "crumb $it") }
        val trail = CrashReporter.breadcrumbText()
        assertFalse("crumb 49\n" in trail)
        assertTrue("crumb 50\n" in trail && "crumb 249\n" in trail)
        assertEquals(200, trail.lines().count { "[" in it })
        CrashReporter.timed("FAST", 1_000) { }
        // A block that sleeps 20 ms against a 10 ms limit gets a SLOW crumb, while one well under
        // its limit gets none.
        CrashReporter.timed("SLOWTEST", 10) { Thread.sleep(20) }
        assertFalse("[FAST] SLOW" in CrashReporter.breadcrumbText())
        assertTrue("[SLOWTEST] SLOW" in CrashReporter.breadcrumbText())
    }

    @Test
    fun uploadClearsTheFileOnlyAfterA2xx() {
        crashFile.writeText("report one")
        // With no auth token nothing is uploaded.
        CrashReporter.uploadPending(app)
        Thread.sleep(300)
        assertTrue(BackendStub.uploads.isEmpty())

        prefs().edit().putString("auth_token", "test-token").commit()
        // A failing upload must leave the file as it was. Only the later successful upload empties
        // it, and that upload is prefixed with "[BLOCKER]\n".
        BackendStub.failing += "/log_upload"
        CrashReporter.uploadPending(app)
        Thread.sleep(500)
        assertEquals("report one", crashFile.readText())

        BackendStub.failing.clear()
        CrashReporter.uploadPending(app)
        awaitUntil { crashFile.readText().isEmpty() }
        assertTrue(BackendStub.uploads.single().startsWith("[BLOCKER]\nreport one"))
    }
}
