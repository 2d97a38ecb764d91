// Stand-in for Firebase Cloud Messaging's push message: only its data map.
package com.google.firebase.messaging

/**
 * Unlike Firebase's class, built straight from a data map, with no sender, id or notification.
 */
class RemoteMessage(val data: Map<String, String>)
