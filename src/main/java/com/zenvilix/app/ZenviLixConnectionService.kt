/*
 * Creates one connection per call requested by Telecom, with the request's address and
 * presentation allowed. A null request gives a null address. Outgoing connections start in the
 * initializing state, and incoming ones start ringing.
 */
package com.zenvilix.app

import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

class ZenviLixConnectionService : ConnectionService() {

    override fun onCreateOutgoingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val connection = ZenviLixConnection()
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        connection.setInitializing()
        return connection
    }

    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest?
    ): Connection {
        val connection = ZenviLixConnection()
        connection.setAddress(request?.address, TelecomManager.PRESENTATION_ALLOWED)
        // The ringing state is what lets acceptRingingCall or endCall act on this incoming
        // connection.
        connection.setRinging()
        return connection
    }
}
