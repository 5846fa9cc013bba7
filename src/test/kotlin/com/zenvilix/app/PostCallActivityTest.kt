/*
 * Opens PostCallActivity for a number, taps its buttons by their text and checks four outcomes:
 * the backend stub, the local whitelist table, the started contact editor and whether the screen
 * finishes. Blacklisting completes off the main thread, so those tests wait with awaitUntil. The
 * timer test moves the main looper's clock instead of sleeping.
 */
package com.zenvilix.app

import android.content.Intent
import android.provider.ContactsContract
import android.view.View
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PostCallActivityTest {
    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        openGate()
    }

    /**
     * A null number is still put as the extra, so the activity gets no number and should finish at
     * once.
     */
    private fun open(number: String?) = Robolectric.buildActivity(PostCallActivity::class.java,
        Intent(app, PostCallActivity::class.java).putExtra("number", number)).setup().get()

    /**
     * single throws unless exactly one view shows the label, so a missing or duplicated button
     * fails the test here.
     */
    private fun PostCallActivity.tap(label: String) = arrayListOf<View>()
        .also { window.decorView.findViewsWithText(it, label, View.FIND_VIEWS_WITH_TEXT) }.single().performClick()

    @Test
    fun blacklistStoresBAndReplacesTheLocalTable() {
        BackendStub.numbers["8085550100"] = BackendStub.Entry("W", "Mom")
        val activity = open("8085550188")
        activity.tap("BLACKLIST")
        awaitUntil { localWhitelist()["8085550188"] == "B" && activity.isFinishing }
        assertEquals("B", BackendStub.numbers["8085550188"]?.type)
        // The whole table is replaced by the server's list: the stored W and B entries, plus
        // 5555555555 as F. The backend never stored that last row, so the app is expected to add
        // it itself.
        assertEquals(mapOf("8085550100" to "W", "8085550188" to "B", "5555555555" to "F"), localWhitelist())
    }

    @Test
    fun rejectedBlacklistSaysSoAndKeepsTheScreenAndTheLocalTable() {
        BackendStub.numbers["8085550100"] = BackendStub.Entry("W", "Mom")
        // A first, successful blacklist fills the local table, so the failing one later has a
        // table to keep.
        open("8085550100").tap("BLACKLIST")
        awaitUntil { localWhitelist().isNotEmpty() }
        BackendStub.reset()
        // reset drops 8085550100 from the server, so a refresh after the failure would change the
        // table. The 503 on /add makes the blacklist fail.
        BackendStub.failing += "/add"
        val activity = open("8085550188")
        activity.tap("BLACKLIST")
        awaitUntil { ShadowToast.getTextOfLatestToast() == "Blacklist failed" }
        // Gives a late finish or table write from another thread time to show up before the
        // negative checks.
        Thread.sleep(500)
        idleMain()
        assertFalse(activity.isFinishing)
        assertEquals(mapOf("8085550100" to "B", "5555555555" to "F"), localWhitelist())
    }

    @Test
    fun dismissAndTheFiveSecondTimerClose() {
        val dismissed = open("8085550188")
        dismissed.tap("DISMISS")
        assertTrue(dismissed.isFinishing)
        val waiting = open("8085550188")
        // After four seconds the auto-close has not fired. Two more seconds pass the five-second
        // mark.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4))
        assertFalse(waiting.isFinishing)
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2))
        assertTrue(waiting.isFinishing)
    }

    @Test
    fun addToContactsOpensTheEditorAndNoNumberFinishes() {
        val activity = open("8085550188")
        activity.tap("ADD TO CONTACTS")
        val editor = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_INSERT to "8085550188", editor.action to editor.getStringExtra(ContactsContract.Intents.Insert.PHONE))
        assertTrue(activity.isFinishing)
        assertTrue(open(null).isFinishing)
    }
}
