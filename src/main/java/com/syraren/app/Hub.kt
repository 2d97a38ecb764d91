package com.syraren.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.math.max
import kotlin.math.min
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * The one socket to the server: JSON messages and binary audio frames, with auto-reconnect
 * and queued sends while disconnected.
 */
object Hub {
    /** Server base URL, http(s)://host[:port]. */
    val HTTP get() = Prefs.server
    private val WS get() = HTTP.replaceFirst("http", "ws") + "/ws"

    /** Binary audio frames are prefixed with one of these; everything else is JSON text. */
    const val AUDIO_PTT: Byte = 0x02
    const val AUDIO_CALL: Byte = 0x01

    private val main = Handler(Looper.getMainLooper())
    private lateinit var app: Context

    val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)   // keepalive so NAT/proxies don't drop an idle socket
        .addInterceptor { chain ->
            val req = chain.request()
            // Only requests to our own server carry the token, and only once we have one.
            val local = req.url.toString().startsWith(HTTP)
            // The token is read on every request, so a cleared or newly granted token takes effect
            // on the next call without rebuilding the client.
            val withAuth = if (!local || Prefs.token.isEmpty()) req
            else req.newBuilder().header("Authorization", "Bearer ${Prefs.token}").build()
            chain.proceed(withAuth)
        }
        .build()

    private var ws: WebSocket? = null
    @Volatile var connected = false
        private set
    /** Everyone in the family, as last reported. Read from the main thread; replaced wholesale. */
    @Volatile var members: List<Member> = emptyList()
        private set
    val joined get() = Prefs.token.isNotEmpty()

    private val listeners = CopyOnWriteArraySet<(JSONObject) -> Unit>()
    private val pending = mutableListOf<String>()          // JSON queued while disconnected
    // PTT frames buffered while the socket is down, replayed on open. Capped so a stuck
    // connection can't eat the phone's memory.
    private const val MAX_PENDING_AUDIO = 500
    private val pendingAudio = ArrayList<ByteString>()
    private var wanted = false                       // caller wants to be connected right now
    private var failures = 0
    private var lastOpenAt = 0L   // send() waits until 1.5 s after this before retrying
    private var retryScheduled = false
    /**
     * Runs on the main looper. It re-checks wanted and ws because disconnect() or the network
     * callback may have acted since the retry was posted.
     */
    private val retry = Runnable { retryScheduled = false; if (wanted && ws == null) open() }

    /** Replace the member with [id] by what [change] makes of it. */
    fun patchMember(id: String, change: (Member) -> Member) {
        // Builds a new list rather than changing the old one, so a reader holding the previous
        // list never sees it change. Calls made from different threads can overwrite each other.
        members = members.map { if (it.id == id) change(it) else it }
    }

    fun init(context: Context) {
        app = context.applicationContext
        // A backoff armed during a real outage can be 30 seconds away; coming back onto a
        // network should not wait any of it out.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    main.post {
                        // Does nothing if the user has not asked to be connected or a socket
                        // already exists, whether open or still opening.
                        if (!wanted || ws != null) return@post
                        EventLog.add("network_back", "reconnecting now (after $failures failures)")
                        main.removeCallbacks(retry)
                        retryScheduled = false
                        // failures is reset so the next drop starts the backoff again at 1 s.
                        failures = 0
                        open()
                    }
                }
            })
        } catch (e: Exception) { Log.w("Hub", "no network callback", e) }
    }

    fun addListener(l: (JSONObject) -> Unit) = listeners.add(l)
    fun removeListener(l: (JSONObject) -> Unit) = listeners.remove(l)

    // ---- connection -------------------------------------------------------------------

    /** Connect now and keep reconnecting until [disconnect]. Safe to call repeatedly. */
    fun connect() {
        main.post {
            wanted = true
            if (ws == null && !retryScheduled) open()
        }
    }

    fun disconnect() {
        main.post {
            wanted = false
            // close() starts the closing handshake. Clearing ws right away means the later
            // onClosed fails the identity check in lost() and arms no retry.
            ws?.close(1000, null); ws = null; connected = false
        }
    }

    /** Send a message to the server. Survives a dropped connection by queuing and flushing on
     *  (re)connect. */
    fun send(obj: JSONObject) {
        val text = obj.toString()
        main.post {
            // send() returning false means the socket is closing, so the text goes to the queue
            // instead of being lost.
            if (connected && ws?.send(text) == true) return@post
            pending.add(text)
            wanted = true
            if (ws == null) {
                // Clears any armed backoff so that only one retry is ever pending. retryScheduled
                // keeps connect() from opening a second socket in the meantime.
                main.removeCallbacks(retry); retryScheduled = true
                // Spaces attempts at least 1.5 s after the last open(). If open() ran at t=1000
                // and the send happens at t=1800, the retry fires 700 ms later. Once that time has
                // passed, max() makes it fire at once.
                main.postDelayed(retry, max(0L, lastOpenAt + 1500 - System.currentTimeMillis()))
            }
        }
    }

    /** Sends an audio frame prefixed with [kind]. While disconnected, PTT frames are held and
     *  replayed on open; call frames are dropped. */
    fun sendAudio(kind: Byte, pcm: ByteArray, len: Int) {
        // Frame layout: one kind byte followed by the first len bytes of pcm. With len=320 the
        // frame is 321 bytes.
        val frame = ByteArray(1 + len).also { it[0] = kind; System.arraycopy(pcm, 0, it, 1, len) }
        val bytes = frame.toByteString()
        // Decide this under the same lock open() uses to flush. Otherwise a frame that checked
        // at the last instant can be buffered just after the flush and never be sent.
        synchronized(pendingAudio) {
            if (!connected) {
                if (kind == AUDIO_PTT && pendingAudio.size < MAX_PENDING_AUDIO) pendingAudio.add(bytes)
                return
            }
        }
        // ws can be cleared between the connected check and this read, and then the frame is
        // dropped.
        val sock = ws ?: return
        // Conversations are latency-bound: once a backlog builds up, drop this call frame.
        if (kind == AUDIO_CALL && sock.queueSize() > bytes.size * 6) { callFramesSkipped++; return }
        sock.send(bytes)
    }

    @Volatile var callFramesSkipped = 0

    // ---- family -----------------------------------------------------------------------

    private fun errorText(code: String) = when (code) {
        "wrong code" -> "邀請碼不對，或已經過期"
        "family full" -> "這個家庭的裝置已經滿了"
        "busy, try again later" -> "現在試的人太多，請稍後再試"
        "too many tries, wait 10 minutes" -> "試太多次了，請 10 分鐘後再試"
        "too many new families, try again later" -> "建立太多次了，請稍後再試"
        else -> "失敗了，請確認網路後再試"
    }

    /**
     * [done] gets whether a token was granted, a user-facing reason otherwise, and a non-null
     * `pending` ticket when the family has approval turned on — then there is no token yet and
     * the caller must ask for one with [joinStatus].
     */
    fun join(code: String, done: (ok: Boolean, message: String?, pending: String?) -> Unit) {
        thread {
            // This default is what the callback gets if the request throws before any reply is
            // parsed.
            var error: String? = "連不上伺服器"
            var pendingTicket: String? = null
            val ok = try {
                val body = JSONObject().put("id", Prefs.id).put("code", code)
                    .put("device", deviceName()).toString()
                http.newCall(Request.Builder().url("$HTTP/join")
                        .post(body.toRequestBody("application/json".toMediaType())).build())
                    .execute().use { r ->
                        val json = JSONObject(r.body!!.string())
                        val granted = json.optString("token")
                        // An empty "pending" value is treated the same as an absent one, so the
                        // callback gets null.
                        pendingTicket = json.optString("pending").ifEmpty { null }
                        if (granted.isNotEmpty()) {
                            Prefs.token = granted; true
                        } else { error = errorText(json.optString("error")); false }
                    }
            } catch (e: Exception) { Log.w("Hub", "join failed", e); false }
            // connect() runs only when a token was stored. A pending ticket leaves ok false until
            // joinStatus grants one.
            main.post { if (ok) connect(); done(ok, error, pendingTicket) }
        }
    }

    /** The device's name as sent with a join request: maker and model, at most 40 characters. */
    fun deviceName(): String {
        val maker = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        return "$maker ${Build.MODEL}".take(40)
    }

    /** Asks whether a pending join [ticket] was approved. [done] gets true once a token is
     *  granted, or the server's error if it sent one. */
    fun joinStatus(ticket: String, done: (ok: Boolean, error: String?) -> Unit) {
        thread {
            var ok = false
            var error: String? = null
            try {
                val body = JSONObject().put("ticket", ticket).toString()
                http.newCall(Request.Builder().url("$HTTP/join/status")
                    .post(body.toRequestBody("application/json".toMediaType())).build())
                    .execute().use { r ->
                        val json = JSONObject(r.body!!.string())
                        val granted = json.optString("token")
                        if (granted.isNotEmpty()) { Prefs.token = granted; ok = true }
                        else if (json.has("error")) error = json.optString("error")
                    }
            } catch (e: Exception) { Log.w("Hub", "join status failed", e) }
            main.post { if (ok) connect(); done(ok, error) }
        }
    }

    /** [done] gets the new invite code, or null and the reason it failed. */
    fun createFamily(name: String, done: (code: String?, error: String?) -> Unit) {
        thread {
            var error: String? = "連不上伺服器"
            val code = try {
                val body = JSONObject().put("id", Prefs.id).put("name", name).toString()
                http.newCall(Request.Builder().url("$HTTP/family/create")
                        .post(body.toRequestBody("application/json".toMediaType())).build())
                    .execute().use { r ->
                        val json = JSONObject(r.body!!.string())
                        val granted = json.optString("token")
                        if (granted.isNotEmpty()) { Prefs.token = granted; Prefs.name = name; json.optString("code") }
                        else { error = errorText(json.optString("error")); null }
                    }
            } catch (e: Exception) { Log.w("Hub", "create family failed", e); null }
            main.post { if (code != null) connect(); done(code, error) }
        }
    }

    /** Leave the family. [done] gets true only after the server has accepted it. */
    fun leaveFamily(done: (ok: Boolean) -> Unit) {
        erase("/me/leave") { ok, _ -> done(ok) }
    }

    /**
     * Delete the whole family. Local identity is cleared only once the server confirms.
     */
    fun deleteFamily(done: (ok: Boolean, error: String) -> Unit) {
        erase("/family/delete", done)
    }

    private fun erase(path: String, done: (ok: Boolean, error: String) -> Unit) {
        thread {
            var error = ""
            val ok = try {
                http.newCall(Request.Builder().url("$HTTP$path")
                    .post(ByteArray(0).toRequestBody()).build()).execute().use { r ->
                    // A 403 means only the family's creator may do this.
                    if (!r.isSuccessful && r.code == 403) error = "只有建立這個家庭的人可以刪除它"
                    r.isSuccessful
                }
            } catch (e: Exception) { Log.w("Hub", "$path failed", e); false }
            main.post {
                if (ok) {
                    EventLog.add("left_family", path)
                    disconnect()
                    // Local identity is cleared only after the server accepted the request.
                    // disconnect() is posted, so it runs after this block.
                    Prefs.token = ""; Prefs.name = ""
                    members = emptyList()
                }
                done(ok, error)
            }
        }
    }

    /** Send hello to identify ourselves. Skipped if there's no name yet — the user hasn't
     *  chosen who this phone is. */
    fun sendHello() {
        if (Prefs.name.isEmpty()) return
        send(hello())
    }

    private fun hello(): JSONObject {
        val o = JSONObject().put("t", "hello").put("name", Prefs.name)
            .put("fcm", Prefs.fcmToken).put("quiet", Prefs.quiet.toJson())
            .put("caps", JSONArray(listOf("sos")))
        Battery.json()?.let { o.put("battery", it) }
        return o.put("avatar", Prefs.avatar).put("kid", Prefs.isKid)
    }

    /** Persist this phone's quiet hours and tell the family. */
    fun setQuiet(quiet: Quiet) {
        Prefs.quiet = quiet
        EventLog.add("quiet", "${quiet.isOn()} ${quiet.toJson()}")
        send(JSONObject().put("t", "quiet").put("quiet", quiet.toJson()))
    }

    // ---- socket plumbing --------------------------------------------------------------

    private fun open() {
        // With no token there is nothing to authenticate with, so no socket is opened and
        // connect() has no effect.
        if (!joined) return
        // Recorded before the socket exists, so send() measures its 1.5 s spacing from the attempt
        // itself, whether or not it succeeds.
        lastOpenAt = System.currentTimeMillis()
        val req = Request.Builder().url(WS).build()
        ws = http.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                main.post {
                    // Only the socket that open() last stored may drain the queues or set
                    // connected.
                    if (webSocket != ws) return@post   // a stale socket from an earlier connect()
                    // synchronized against sendAudio so no frame is buffered after the drain.
                    val stale: Int
                    synchronized(pendingAudio) {
                        // hello goes first so the server knows who we are before it gets any
                        // queued message or audio.
                        if (Prefs.name.isNotEmpty()) webSocket.send(hello().toString())
                        pending.forEach { webSocket.send(it) }; pending.clear()
                        stale = pendingAudio.size
                        pendingAudio.forEach { webSocket.send(it) }; pendingAudio.clear()
                        // connected flips only after both queues are drained inside the lock. A
                        // sendAudio that sees true therefore always comes after the buffered
                        // frames.
                        connected = true
                    }
                    if (stale > 0) EventLog.add("ptt_buffered_sent", "$stale frames")
                    EventLog.add("ws_open", HTTP.substringAfter("//") +
                        if (failures > 0) " after $failures failures" else "")
                    failures = 0; EventLog.flush()
                }
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The JSON is parsed on the socket thread, and only the finished object is posted
                // to the main thread. Malformed text throws here, before dispatch.
                val msg = JSONObject(text)
                main.post { dispatch(msg) }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                val b = bytes.toByteArray()
                // The first byte selects the receiver, and frames with any other prefix are
                // ignored. An empty frame makes b[0] throw on the socket's reader thread.
                when (b[0]) {
                    AUDIO_CALL -> CallSession.onAudio(b)
                    AUDIO_PTT -> Ptt.onAudio(b)
                }
            }

            // Answers the server's close frame, so the handshake completes and onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) { EventLog.add("ws_closed", "$code $reason"); lost(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w("Hub", "socket failed", t)
                // Every 10th failure is enough to see the shape of an outage without flooding
                // the buffer during one.
                if (failures == 0 || failures % 10 == 0) EventLog.add("ws_fail", "#${failures + 1} ${response?.code ?: "-"} ${t.javaClass.simpleName}: ${t.message}")
                // A 401 on the upgrade means the token was refused, so wanted is cleared before
                // lost() runs and no retry is armed.
                if (response?.code == 401) main.post {
                    // The token is no longer accepted; retrying would only fail again, so drop
                    // it and stop reconnecting.
                    Prefs.token = ""; wanted = false
                    listeners.forEach { it(JSONObject().put("t", "unauthorized")) }
                }
                lost(webSocket)
            }
        })
    }

    private fun lost(socket: WebSocket) {
        main.post {
            // Events from a socket that has already been replaced must not clear the current one
            // or arm a second retry.
            if (socket != ws) return@post
            ws = null; connected = false
            if (!wanted) return@post
            // Backoff doubles per consecutive failure and caps at 30 s: with failures at 0, 1, 2,
            // 3, 4 and 5 the delays are 1 s, 2 s, 4 s, 8 s, 16 s and 30 s. The shift is capped at
            // 5, so 1000 shl 5 = 32 000 is the largest value, and min() trims it to 30 000.
            val delay = min(30_000L, 1_000L shl minOf(failures, 5))
            failures++
            main.removeCallbacks(retry); retryScheduled = true
            main.postDelayed(retry, delay)
        }
    }

    private fun dispatch(msg: JSONObject) {
        HubService.touch()   // any activity proves the socket is alive
        when (msg.optString("t")) {
            "members" -> {
                val arr = msg.getJSONArray("list")
                members = List(arr.length()) {
                    val m = arr.getJSONObject(it)
                    val b = m.optJSONObject("battery")
                    val sc = m.optJSONObject("school")
                    val checkin = m.optJSONObject("checkin")
                    Member(
                        m.getString("id"), m.getString("name"), m.optBoolean("online"),
                        Quiet.fromJson(m.optJSONObject("quiet")),
                        b?.optInt("level", -1) ?: -1,
                        b?.optBoolean("charging") ?: false,
                        sc?.let { Quiet.fromSchool(it) },
                        checkin?.optBoolean("on") ?: false,
                        checkin?.optInt("by", 600) ?: 600,
                        checkin?.optLong("last") ?: 0L,
                        m.optString("avatar"),
                        m.takeIf { !it.isNull("kid") && it.has("kid") }?.optBoolean("kid"),
                    )
                }
            }
            "call_active", "call_end", "incoming", "calling" -> CallSession.onEvent(app, msg)
            "message" -> if (!msg.optBoolean("silent"))
                    Messages.onNewMessage(app, msg.optString("from"), msg.optString("fromName"),
                                          msg.optString("kind"), msg.optString("text"),
                                          msg.optBoolean("group"))
            "settings" -> Prefs.approveJoin = msg.optBoolean("approve")
            "quick" -> Prefs.quickCustom = msg.optJSONArray("groups")?.toString()
            "join_request", "join_done" -> JoinRequests.onEvent(msg)
            "ptt_start", "ptt_end" -> Ptt.onEvent(app, msg)
            "sos", "sos_end", "sos_ack" -> Sos.onEvent(app, msg)
            "config" -> {
                // The server tells us its public address.
                val url = msg.optString("publicUrl").trimEnd('/')
                // An https server is only ever moved to another https address.
                val usable = url.startsWith("https://") ||
                    (url.startsWith("http://") && !Prefs.server.startsWith("https://"))
                if (usable && url != Prefs.server) {
                    // The address changed — use the new one.
                    Prefs.server = url
                    // Closing with code 1000 leads to onClosed and lost(). If wanted is still set,
                    // the retry that follows connects to the new server, and the first retry waits
                    // 1 s when failures is 0.
                    ws?.close(1000, "moving")     // reconnect to the new endpoint
                }
            }
        }
        // Listeners see every message, including ones handled above and types this switch does not
        // know.
        listeners.forEach { it(msg) }
    }
}
