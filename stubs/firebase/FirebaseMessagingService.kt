// Stand-in for Firebase Cloud Messaging's service base class: the push host is Google's
// service, which cannot be had here. It only lets PushService build and be called.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Nothing here delivers pushes: unlike the Firebase class, onMessageReceived runs only when a test
 * calls it.
 */
open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    open fun onMessageReceived(message: RemoteMessage) {}
    open fun onNewToken(token: String) {}
}
