/*
 * Checks each connection that ZenviLixConnectionService creates, from the state it starts in
 * through answer, local disconnect and reject, along with the DisconnectCause code that each
 * ending leaves.
 */
package com.zenvilix.app

import android.net.Uri
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.DisconnectCause
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    private val service = Robolectric.setupService(ZenviLixConnectionService::class.java)
    /**
     * The request has no account handle and no extras; only its address is read back.
     */
    private val request = ConnectionRequest(null, Uri.parse("tel:8085550100"), null)

    @Test
    fun connectionsStartInTheirStatesAndFollowAnswerAndDisconnect() {
        val outgoing = service.onCreateOutgoingConnection(null, request)
        // An outgoing connection starts initializing and keeps the request's address.
        assertEquals(Connection.STATE_INITIALIZING to request.address, outgoing.state to outgoing.address)
        val incoming = service.onCreateIncomingConnection(null, request)
        assertEquals(Connection.STATE_RINGING, incoming.state)
        incoming.onAnswer()
        assertEquals(Connection.STATE_ACTIVE, incoming.state)
        incoming.onDisconnect()
        assertEquals(Connection.STATE_DISCONNECTED to DisconnectCause.LOCAL, incoming.state to incoming.disconnectCause.code)
        // A new incoming connection is needed here, because the previous one has already been
        // disconnected.
        val rejected = service.onCreateIncomingConnection(null, request).apply { onReject() }
        assertEquals(DisconnectCause.REJECTED, rejected.disconnectCause.code)
    }
}
