package com.syraren.app

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Push receiver: wakes the app for a call or an SOS while its socket is down. */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        Prefs.fcmToken = token
        Hub.sendHello()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val d = message.data
        val from = d["from"].orEmpty()
        val fromName = d["fromName"].orEmpty()
        when (val t = d["t"]) {
            "incoming" -> d["callId"]?.let { id ->
                CallSession.ringing(this, id, from, fromName)
                if (CallSession.shouldRing(id)) RingService.start(this, fromName, id)
            }
            "sos", "sos_end" -> Sos.onPush(this, t, d["id"].orEmpty(), from, fromName)
        }
        Hub.connect()
    }
}
