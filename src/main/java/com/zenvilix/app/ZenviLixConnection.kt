package com.zenvilix.app

import android.telecom.Connection
import android.telecom.DisconnectCause

/** The connection that ZenviLixConnectionService hands to Telecom. */
class ZenviLixConnection : Connection() {

    override fun onAnswer() {
        setActive()
    }

    override fun onReject() = end(DisconnectCause.REJECTED)

    override fun onDisconnect() = end(DisconnectCause.LOCAL)

    override fun onAbort() = end(DisconnectCause.CANCELED)

    private fun end(cause: Int) {
        setDisconnected(DisconnectCause(cause))
        destroy()
    }
}
