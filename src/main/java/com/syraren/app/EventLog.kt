/*
 * Records diagnostic events in three places: logcat, an in-memory list of the last 80 formatted
 * lines, and a pending queue saved to SharedPreferences. Each add restarts a two-second timer
 * whose flush posts a snapshot of the queue to the server's events endpoint on a background
 * thread, but only while the hub is joined. Until init runs, prefs is null, so events stay queued
 * in memory only.
 */
package com.syraren.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistent on-device event log, so a field failure can be diagnosed after
 * the fact. Events are queued locally (surviving an app kill) and flushed to
 * the server's /events endpoint once joined.
 */
object EventLog {
    /**
     * Past this cap, the oldest pending events are dropped first.
     */
    private const val MAX_QUEUED = 1000

    private var prefs: SharedPreferences? = null
    private val main = Handler(Looper.getMainLooper())
    private val queue = ArrayList<JSONObject>()   // persisted pending events
    private var flushing = false
    /**
     * A single Runnable instance lets removeCallbacks cancel the flush already scheduled.
     */
    private val flushSoon = Runnable { flush() }
    private val recent = ArrayDeque<String>()
    private val clock = SimpleDateFormat("MM-dd HH:mm:ss",
        Locale.US)

    /** The last 80 entries: "MM-dd HH:mm:ss type detail…". */
    fun recentLines(): List<String> = synchronized(recent) { recent.toList() }

    fun init(ctx: Context) {
        prefs = ctx.getSharedPreferences("eventlog", Context.MODE_PRIVATE)
        prefs?.getString("queue", null)?.let { s ->
            synchronized(queue) {
                val a = JSONArray(s)
                for (i in 0 until a.length()) queue.add(a.getJSONObject(i))
            }
        }
    }

    /**
     * Detail is cut to 200 characters in the recent list but sent in full to the server.
     */
    fun add(type: String, detail: String = "") {
        Log.i("EventLog", "$type $detail")
        synchronized(recent) {
            recent.addLast("${clock.format(Date())} $type ${detail.take(200)}"
                .trim())
            while (recent.size > 80) recent.removeFirst()
        }
        val ev = JSONObject()
            .put("type", type).put("extra", detail)
            .put("at", System.currentTimeMillis())
            .put("model", Build.MODEL + "/A" + Build.VERSION.RELEASE + "/" + Updater.versionName)
        synchronized(queue) {
            queue.add(ev)
            while (queue.size > MAX_QUEUED) queue.removeAt(0)
            persist()
        }
        // Debounce: a burst of adds produces one flush, two seconds after the last add.
        main.removeCallbacks(flushSoon)
        main.postDelayed(flushSoon, 2000)   // batch bursts
    }

    fun flush() {
        if (!Hub.joined || flushing) return
        // A snapshot is posted, so events added during the request stay queued for a later flush.
        val batch = synchronized(queue) { ArrayList(queue) }
        if (batch.isEmpty()) return
        flushing = true
        thread {
            var ok = false
            try {
                val body = JSONObject().put("events", JSONArray(batch)).toString()
                val req = Request.Builder().url("${Hub.HTTP}/events")
                    .post(body.toRequestBody("application/json".toMediaType())).build()
                ok = Hub.http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) { ok = false }
            synchronized(queue) {
                // Only a successful response removes the sent events; on failure they remain and
                // go out with a later flush.
                if (ok) { queue.removeAll(batch.toSet()); persist() }
            }
            flushing = false
        }
    }

    private fun persist() {
        prefs?.edit()?.putString("queue", JSONArray(queue).toString())?.apply()
    }
}
