/*
 * Drives the in-call service with calls built by newCall and checks which screen it starts, what
 * CallManager holds and what reaches the backend stub. Each test begins with an empty backend
 * store, no current call and an open setup gate. add hands a call to the service and then idles
 * the main looper, so anything posted there runs before the assertions. nextScreen then reads the
 * started screens one at a time.
 */
package com.zenvilix.app

import android.telecom.Call
import backend.BackendStub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InCallServiceTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own service.
     */
    private val service = Robolectric.setupService(ZenviLixInCallService::class.java)

    @Before
    fun setUp() {
        BackendStub.start()
        BackendStub.reset()
        // Cleared so that a call set earlier cannot satisfy or break the CallManager.call checks
        // below.
        CallManager.setCall(null)
        openGate()
    }

    private fun add(call: Call) = service.onCallAdded(call).also { idleMain() }

    /**
     * nextStartedActivity removes the intent it returns, so each read gives the next started
     * screen. Null means nothing was started since the last read.
     */
    private fun nextScreen() = shadowOf(app).nextStartedActivity?.component?.className

    @Test
    fun ringingAndActiveCallsOpenTheirScreens() {
        val call = newCall("8085550100", Call.STATE_RINGING)
        add(call)
        assertEquals(IncomingCallActivity::class.java.name, nextScreen())
        assertEquals(call, CallManager.call)
        shadowOf(call).triggerStateChanged(Call.STATE_ACTIVE)
        idleMain()
        assertEquals(OngoingCallActivity::class.java.name, nextScreen())
    }

    @Test
    fun dialingRegistersTheNumberAsArUnlessHeldWithAnotherType() {
        BackendStub.numbers["8085550199"] = BackendStub.Entry("B", "")
        // The entry is stored as 8085550199 but dialed as +18085550199, so the service is expected
        // to match the number without the leading +1. The existing B entry must stay B.
        add(newCall("+18085550199", Call.STATE_DIALING))
        add(newCall("+18085551234", Call.STATE_DIALING))
        // The registration arrives from another thread, so the test waits on the store instead of
        // idling the looper once.
        awaitUntil { BackendStub.numbers["8085551234"]?.type == "AR" }
        assertEquals("B", BackendStub.numbers["8085550199"]?.type)
    }

    @Test
    fun disconnectOpensPostCallOnlyForStrangers() {
        TestContacts.register("(808) 555-0100" to "Mom")
        // Three ringing calls in turn: a saved contact, a caller whose display name starts with
        // SCR:, and a stranger. Only the last one should lead to PostCallActivity.
        for ((number, name) in listOf("8085550100" to "", "8085550177" to "SCR:15551234567", "8085550188" to "")) {
            val call = newCall(number, Call.STATE_RINGING, name)
            add(call)
            assertEquals(IncomingCallActivity::class.java.name, nextScreen())
            shadowOf(call).triggerStateChanged(Call.STATE_DISCONNECTED)
            idleMain()
        }
        // This is read after the loop, which consumed each IncomingCallActivity. Any post-call
        // screen from the first two calls would therefore show up here instead of the stranger's.
        val postCall = shadowOf(app).nextStartedActivity
        assertEquals(PostCallActivity::class.java.name, postCall.component?.className)
        assertEquals("8085550188", postCall.getStringExtra("number"))
        assertNull(nextScreen())
    }

    @Test
    fun closedGateOpensNothing() {
        SetupGate.setConsent(app, false)
        add(newCall("8085550100", Call.STATE_RINGING))
        assertNull(nextScreen())
        assertNull(CallManager.call)
    }
}
