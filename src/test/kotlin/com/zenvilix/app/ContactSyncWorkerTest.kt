/*
 * Runs ContactSyncWorker against the backend stub and checks two things: what gets pushed to the
 * server and the rows left in the local whitelist table. The Find My Phone row, 5555555555 with
 * type F, appears in every outcome checked here, including failed runs.
 */
package com.zenvilix.app

import android.Manifest
import androidx.work.ListenableWorker.Result
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ContactSyncWorkerTest {
    private val fmp = "5555555555" to "F"

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        openGate()
    }

    /**
     * Creates the whitelist table with the given column spec and inserts one row, with one bound
     * placeholder for each value.
     */
    private fun seed(table: String, vararg values: String) = localDb().apply {
        execSQL("CREATE TABLE whitelist $table")
        execSQL("INSERT INTO whitelist VALUES (${values.joinToString { "?" }})", values)
        close()
    }

    @Test
    fun contactsAreNormalisedPushedAndTheTableReplaced() {
        // The first two contacts both normalise to 8085550100, and the first name, "Mom", is the
        // one kept. "555-0123" is too short and is dropped.
        TestContacts.register("+1 (808) 555-0100" to "Mom", "808-555-0100" to "Mother", "555-0123" to "Short", "(808) 555-0111" to "Bob")
        BackendStub.numbers["8085550199"] = BackendStub.Entry("B", "")
        assertEquals(Result.success(), runWorker(ContactSyncWorker::class.java))
        assertEquals(mapOf("8085550100" to "Mom", "8085550111" to "Bob", "8085550199" to ""), BackendStub.numbers.mapValues { it.value.name })
        // Contacts become W rows and the server-only number keeps its B type, so the local table
        // mirrors the server after the push.
        assertEquals(mapOf("8085550100" to "W", "8085550111" to "W", "8085550199" to "B", fmp), localWhitelist())
    }

    @Test
    fun withoutPermissionTokenOrContactsOnlyTheFmpRow() {
        // Three runs in turn, with no contacts permission, then no contacts, then no auth token,
        // must each succeed without pushing anything.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        assertEquals(Result.success(), runWorker(ContactSyncWorker::class.java))
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        TestContacts.register()
        assertEquals(Result.success(), runWorker(ContactSyncWorker::class.java))
        TestContacts.register("8085550100" to "Mom")
        prefs().edit().remove("auth_token").commit()
        assertEquals(Result.success(), runWorker(ContactSyncWorker::class.java))
        assertEquals(mapOf(fmp), localWhitelist())
        assertEquals(0, BackendStub.numbers.size)
    }

    @Test
    fun failedPushOrPullRetriesAndKeepsTheOldRows() {
        seed("(number TEXT PRIMARY KEY, name TEXT, type TEXT, auth TEXT, expires TEXT)", "8085550142", "Old", "W", "A", "")
        TestContacts.register("8085550100" to "Mom")
        // A failure on the push (/add_bulk) or on the pull (/get_all) must ask for a retry and
        // leave the seeded row in place.
        for (path in listOf("/add_bulk", "/get_all")) {
            BackendStub.failing.apply { clear(); add(path) }
            assertEquals(Result.retry(), runWorker(ContactSyncWorker::class.java))
            assertEquals(mapOf("8085550142" to "W", fmp), localWhitelist())
        }
    }

    @Test
    fun tableWithoutTypeColumnIsMigrated() {
        seed("(number TEXT PRIMARY KEY, name TEXT)", "8085550142", "Old")
        TestContacts.register("8085550100" to "Mom")
        assertEquals(Result.success(), runWorker(ContactSyncWorker::class.java))
        // The old row 8085550142 is gone after the migration, because the table is replaced by the
        // synced contacts.
        assertEquals(mapOf("8085550100" to "W", fmp), localWhitelist())
    }
}
