package com.syraren.app

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

/**
 * SOS state. Listeners are notified of every change on the main thread.
 */
object Sos {

    data class Alert(
        val id: String, val from: String, val fromName: String, val at: Long,
        val lat: Double? = null, val lng: Double? = null,
        val acc: Int? = null, val acks: List<String> = emptyList(),
    ) {
        /** Google Maps link when a location is known. */
        val mapLink: String?
            get() = if (lat != null && lng != null)
                /**
                 * Locale.US keeps the decimal point a dot. Six decimals, e.g.
                 * 25.033964,121.564468, is about 0.1 m of precision.
                 */
                String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", lat, lng)
            else null
    }

    /** I am in distress. Non-null while my own SOS is open. */
    @Volatile var mine: Alert? = null
        private set
    /** Someone else's open SOS that I am receiving. */
    @Volatile var alert: Alert? = null
        private set

    @Volatile var locating = false
        private set
    /** No location for my SOS: permission missing or no fix. */
    @Volatile var noLocation = false
        private set
    /** My own one-shot location was sent to the hub. */
    @Volatile var locationSent = false
        private set

    private val main = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<() -> Unit>()
    private val acked: Set<String> get() = Prefs.sosAcked

    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }
    /**
     * Copies the list before iterating so a listener may add or remove listeners from its
     * callback.
     */
    private fun changed() = main.post { listeners.toList().forEach { it() } }

    /** Open my SOS and get a one-shot location. Idempotence is the caller's job. */
    fun start(context: Context) {
        val id = UUID.randomUUID().toString()
        mine = Alert(id, Prefs.id, Prefs.name, System.currentTimeMillis())
        noLocation = false
        locationSent = false
        EventLog.add("sos_start")
        // Send the SOS itself before any location call.
        Hub.send(JSONObject().put("t", "sos").put("id", id))
        sendLocation(context)
        changed()
    }

    /**
     * One-shot fix for my open SOS, sent to the hub at most once.
     */
    fun sendLocation(context: Context) {
        val mine = mine ?: return
        // At most one lookup runs at a time, and once a fix has been sent no further lookup is
        // made for this SOS.
        if (locating || locationSent) return
        // Without location permission, report that no location is available.
        if (!Here.allowed(context)) {
            noLocation = true
            changed()
            return
        }
        locating = true
        noLocation = false
        changed()
        // Waits up to 25_000 ms, so about 25 s, for one fix. A null result marks noLocation and
        // leaves locationSent false, so a later call may retry.
        Here.find(context, 25_000) { loc ->
            locating = false
            // Drops a late fix for an SOS that was cancelled or replaced while locating, so no
            // location is sent under a stale id. locating is cleared first so that a replacing
            // SOS, which skipped locating while this lookup ran, locates now.
            if (this.mine?.id != mine.id) return@find sendLocation(context)
            if (loc == null) {
                noLocation = true
                EventLog.add("sos_location", "no fix")
            } else {
                EventLog.add("sos_location", "accuracy ${loc.accuracy.toInt()}m ${loc.provider}")
                locationSent = true
                Hub.send(JSONObject().put("t", "sos").put("id", mine.id)
                    .put("lat", loc.latitude).put("lng", loc.longitude)
                    .put("acc", loc.accuracy.toInt()))
            }
            changed()
        }
    }

    /** I cancel my own SOS. */
    fun cancel() {
        val mine = mine ?: return
        EventLog.add("sos_cancel")
        Hub.send(JSONObject().put("t", "sos_end").put("id", mine.id))
        this.mine = null
        changed()
    }

    /** I acknowledge someone else's SOS on this device. Per device, per alert. */
    fun acknowledge(context: Context) {
        val alert = alert ?: return
        // Keeps only the last 20 acknowledged ids, ordered by set iteration, so the stored set
        // stays bounded. Re-acknowledging an id keeps its place.
        Prefs.sosAcked = (acked + alert.id).toList().takeLast(20).toSet()
        EventLog.add("sos_ack", alert.fromName)
        Hub.send(JSONObject().put("t", "sos_ack").put("id", alert.id))
        SosAlarm.stop(context)
        changed()
    }

    fun acknowledged(id: String) = id in acked

    /** Hub messages. */
    @Throws(JSONException::class)
    fun onEvent(context: Context, msg: JSONObject) {
        val id = msg.optString("id")
        when (msg.optString("t")) {
            "sos" -> {
                // An acks entry without a name gives an empty string. A missing array gives no
                // acks.
                val acks = msg.optJSONArray("acks")?.let { a ->
                    (0 until a.length()).map { a.getJSONObject(it).optString("name") }
                } ?: emptyList()
                val a = Alert(
                    id = id,
                    from = msg.optString("from"),
                    fromName = msg.optString("fromName", "家人"),
                    at = msg.optLong("at"),
                    lat = if (msg.isNull("lat")) null else msg.optDouble("lat"),
                    lng = if (msg.isNull("lng")) null else msg.optDouble("lng"),
                    acc = if (msg.isNull("acc")) null else msg.optInt("acc"),
                    acks = acks,
                )
                if (a.from == Prefs.id) {
                    // The hub echoes my own SOS back, so from equal to my id replaces mine instead
                    // of raising an alarm on this device.
                    mine = a   // state sync / location refresh of my own SOS
                } else {
                    val isNew = alert?.id != id
                    alert = a
                    // A location update for the same alert never restarts the alarm.
                    if (isNew && id !in acked) SosAlarm.start(context, a.fromName)
                }
            }
            "sos_end" -> ended(context, id, msg.optString("fromName", "家人"))
            "sos_ack" -> {
                val byName = msg.optString("byName")
                mine?.takeIf { it.id == id }?.let {
                    // distinct() keeps a repeated ack from the same name from listing it twice.
                    mine = it.copy(acks = (it.acks + byName).distinct())
                }
                alert?.takeIf { it.id == id }?.let {
                    alert = it.copy(acks = (it.acks + byName).distinct())
                }
            }
        }
        changed()
    }

    /**
     * Push message: starts the alarm for a new, unacknowledged SOS, or ends one.
     */
    fun onPush(context: Context, type: String?, sosId: String, from: String, fromName: String) {
        when (type) {
            "sos" -> {
                // Push and hub can both deliver the same SOS, so a known or acknowledged id is
                // ignored to avoid a second alarm.
                if (sosId in acked || alert?.id == sosId) return
                alert = Alert(sosId, from, fromName, System.currentTimeMillis())
                SosAlarm.start(context, fromName)
                changed()
            }
            "sos_end" -> ended(context, sosId, fromName)
        }
    }

    private fun ended(context: Context, id: String, fromName: String) {
        // My own SOS ending only clears mine. The alarm, activity and notice apply only to a
        // received alert.
        if (mine?.id == id) mine = null
        if (alert?.id == id) {
            alert = null
            SosAlarm.stop(context)
            SosActivity.close()
            // Tell the user the alert is over.
            val n = Notification.Builder(context, "voice")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("✅ $fromName 沒事了")
                .setContentText("已取消緊急求救")
                .setAutoCancel(true)
                .build()
            // A fixed tag-free id means a newer "over" notice replaces the previous one.
            context.getSystemService(NotificationManager::class.java)
                .notify("sos".hashCode(), n)
        }
        changed()
    }
}
