// Stand-in for the family relay server (HTTP + a WebSocket at /ws), which cannot be had here.
// Everything lives in memory: families, members, tokens, join tickets, messages and files, calls,
// talk targets and SOS. It answers every call of shared/RELAY.md from what earlier calls stored.
// Run it alone with `main` (prints its base URL), or start it in-process as the launcher and the
// tests do.
package relay

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.internal.ws.RealWebSocket
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

class Relay(var publicUrl: String? = null, private val callTimeoutMs: Long = 30_000) {

    class Family(val code: String, val creator: String) {
        var approve = false
        val members = LinkedHashMap<String, Member>()
        val messages = ArrayList<JSONObject>()
        val sos = LinkedHashMap<String, JSONObject>()
    }

    class Member(val id: String, var name: String, val family: Family, val token: String) {
        var online = false
        var quiet: JSONObject? = null
        var battery: JSONObject? = null
        var avatar = ""
        var kid: Boolean? = null
        var fcm = ""
        var ws: WebSocket? = null
        var call: Call? = null
        var talkTo: List<Member> = emptyList()
    }

    class Call(val id: String, val caller: Member, val callee: Member) {
        var answered = false
        var timer: ScheduledFuture<*>? = null
        fun other(m: Member) = if (m === caller) callee else caller
    }

    class Ticket(val id: String, val family: Family, val memberId: String) {
        var ok: Boolean? = null
        var token = ""
    }

    private val lock = Any()
    private val server = MockWebServer()
    private val timers = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "relay-timer").apply { isDaemon = true } }
    private val families = HashMap<String, Family>()
    private val tokens = HashMap<String, Member>()
    private val tickets = HashMap<String, Ticket>()
    private val files = HashMap<String, Pair<String, ByteArray>>()
    /** Uploaded /events, in order. */
    val events = ArrayList<JSONObject>()

    val url: String get() = "http://127.0.0.1:${server.port}"

    fun start(): Relay {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = synchronized(lock) { handle(request) }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    fun shutdown() {
        timers.shutdownNow()
        server.shutdown()
    }

    // ---- HTTP ---------------------------------------------------------------------------------

    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun ok() = json(JSONObject())

    private fun handle(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath
        val bytes = req.body.readByteArray()
        val body by lazy { if (bytes.isEmpty()) JSONObject() else JSONObject(String(bytes)) }
        when (path) {
            "/family/create" -> {
                val f = Family(newCode(), body.getString("id"))
                families[f.code] = f
                val m = addMember(f, body.getString("id"), body.optString("name"))
                return json(JSONObject().put("token", m.token).put("code", f.code))
            }
            "/join" -> {
                val f = families[body.optString("code")] ?: return json(JSONObject().put("error", "wrong code"))
                if (!f.approve) return json(JSONObject().put("token", addMember(f, body.getString("id"), "").token))
                val t = Ticket(UUID.randomUUID().toString(), f, body.getString("id"))
                tickets[t.id] = t
                broadcast(f, JSONObject().put("t", "join_request").put("ticket", t.id)
                    .put("device", body.optString("device")).put("at", System.currentTimeMillis()))
                return json(JSONObject().put("pending", t.id))
            }
            "/join/status" -> {
                val t = tickets[body.optString("ticket")] ?: return json(JSONObject().put("error", "unknown ticket"))
                return json(when (t.ok) {
                    true -> JSONObject().put("token", t.token)
                    false -> JSONObject().put("error", "declined")
                    null -> JSONObject()
                })
            }
        }
        val bearer = req.getHeader("Authorization")?.removePrefix("Bearer ")
        val me = tokens[bearer] ?: return MockResponse().setResponseCode(401)
        val f = me.family
        when {
            path == "/ws" -> return MockResponse().withWebSocketUpgrade(Socket(me))
            path == "/join/answer" -> {
                val t = tickets[body.optString("ticket")]?.takeIf { it.family === f && it.ok == null }
                    ?: return MockResponse().setResponseCode(404)
                t.ok = body.optBoolean("ok")
                if (t.ok == true) t.token = addMember(f, t.memberId, "").token
                broadcast(f, JSONObject().put("t", "join_done").put("ticket", t.id))
            }
            path == "/family/settings" -> {
                f.approve = body.optBoolean("approve")
                broadcast(f, settings(f))
            }
            path == "/me/leave" -> { remove(me); sendMembers(f) }
            path == "/family/delete" -> {
                if (me.id != f.creator) return MockResponse().setResponseCode(403)
                f.members.values.toList().forEach { remove(it) }
                families.remove(f.code)
            }
            path == "/events" -> body.optJSONArray("events")?.let { a -> (0 until a.length()).forEach { events += a.getJSONObject(it) } }
            path == "/text" -> addMessage(me, "text", body.getString("to"), text = body.optString("text"))
            path == "/voice" && req.method == "POST" -> addMessage(me, "voice", url.queryParameter("to")!!,
                durationMs = url.queryParameter("ms")?.toLongOrNull() ?: 0, mime = "audio/mp4", data = bytes)
            path == "/media" -> {
                val mime = req.getHeader("Content-Type")?.substringBefore(';') ?: "application/octet-stream"
                addMessage(me, if (mime.startsWith("video/")) "video" else "photo", url.queryParameter("to")!!,
                    mime = mime, data = bytes)
            }
            path == "/messages" -> {
                val who = url.queryParameter("me")
                return MockResponse().setHeader("Content-Type", "application/json").setBody(JSONArray(
                    f.messages.filter { it.getString("to") == who || it.getString("from") == who || it.getString("to") == "*" }
                ).toString())
            }
            path.startsWith("/messages/read/") -> {
                val m = f.messages.firstOrNull { it.getString("id") == path.substringAfterLast('/') }
                    ?: return MockResponse().setResponseCode(404)
                m.put("read", true)
            }
            path.startsWith("/voice/file/") || path.startsWith("/media/") -> {
                val id = path.substringAfterLast('/')
                // Only files of the asking member's own family are served.
                val (mime, data) = files[id]?.takeIf { f.messages.any { it.getString("id") == id } }
                    ?: return MockResponse().setResponseCode(404)
                return MockResponse().setHeader("Content-Type", mime).setBody(Buffer().write(data))
            }
            else -> return MockResponse().setResponseCode(404)
        }
        return ok()
    }

    private fun newCode(): String {
        var code: String
        do code = "%06d".format(Random.nextInt(1_000_000)) while (code in families)
        return code
    }

    private fun addMember(f: Family, id: String, name: String): Member {
        f.members[id]?.let { remove(it) }
        val m = Member(id, name, f, UUID.randomUUID().toString())
        f.members[id] = m
        tokens[m.token] = m
        return m
    }

    private fun remove(m: Member) {
        m.family.members.remove(m.id)
        tokens.remove(m.token)
        drop(m)
    }

    /** Cuts a member's socket, as a lost connection does. */
    fun drop(id: String) = synchronized(lock) { tokens.values.filter { it.id == id }.forEach(::drop) }

    private fun drop(m: Member) {
        // A server-side socket has no call to cancel; closing its input closes the connection.
        m.ws?.let { ws ->
            val streams = RealWebSocket::class.java.getDeclaredField("streams").apply { isAccessible = true }
            (streams.get(ws) as RealWebSocket.Streams?)?.source?.close()
        }
        m.ws = null
        if (m.online) { m.online = false; sendMembers(m.family) }
    }

    private fun addMessage(me: Member, kind: String, to: String, text: String = "", durationMs: Long = 0,
                           mime: String = "", data: ByteArray? = null) {
        val id = UUID.randomUUID().toString()
        if (data != null) files[id] = mime to data
        me.family.messages += JSONObject().put("id", id).put("kind", kind).put("from", me.id)
            .put("fromName", me.name).put("to", to).put("at", System.currentTimeMillis())
            .put("durationMs", durationMs).put("text", text).put("read", false).put("mime", mime)
            .put("size", data?.size ?: text.length)
        val note = JSONObject().put("t", "message").put("from", me.id).put("fromName", me.name)
            .put("kind", kind).put("text", text).put("group", to == "*")
        if (to == "*") me.family.members.values.filter { it !== me }.forEach { send(it, note) }
        else me.family.members[to]?.let { send(it, note) }
    }

    // ---- socket -------------------------------------------------------------------------------

    private fun send(m: Member, o: JSONObject) { m.ws?.send(o.toString()) }
    private fun broadcast(f: Family, o: JSONObject) = f.members.values.forEach { send(it, o) }
    private fun settings(f: Family) = JSONObject().put("t", "settings").put("approve", f.approve)

    private fun members(f: Family) = JSONObject().put("t", "members").put("list", JSONArray(f.members.values.map { m ->
        JSONObject().put("id", m.id).put("name", m.name).put("online", m.online).put("quiet", m.quiet)
            .put("battery", m.battery).put("avatar", m.avatar).put("kid", m.kid)
    }))

    private fun sendMembers(f: Family) = broadcast(f, members(f))

    private inner class Socket(val me: Member) : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(lock) {
            if (tokens[me.token] !== me) { webSocket.close(1008, "gone"); return }
            me.ws?.takeIf { it !== webSocket }?.close(1000, "replaced")
            me.ws = webSocket
            webSocket.send(settings(me.family).toString())
            webSocket.send(members(me.family).toString())
            publicUrl?.let { webSocket.send(JSONObject().put("t", "config").put("publicUrl", it).toString()) }
            Unit
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
            if (me.ws === webSocket) onJson(me, JSONObject(text))
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) = synchronized(lock) {
            if (me.ws !== webSocket || bytes.size == 0) return
            when (bytes[0].toInt()) {
                1 -> me.call?.takeIf { it.answered }?.let { it.other(me).ws?.send(bytes) }
                2 -> me.talkTo.forEach { it.ws?.send(bytes) }
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = gone(webSocket)
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = gone(webSocket)

        private fun gone(webSocket: WebSocket) = synchronized(lock) {
            if (me.ws !== webSocket) return
            me.ws = null
            me.online = false
            sendMembers(me.family)
        }
    }

    private fun onJson(me: Member, msg: JSONObject) {
        val f = me.family
        when (msg.optString("t")) {
            "hello" -> {
                me.name = msg.optString("name")
                me.fcm = msg.optString("fcm")
                me.quiet = msg.optJSONObject("quiet")
                me.battery = msg.optJSONObject("battery")
                me.avatar = msg.optString("avatar")
                me.kid = if (msg.has("kid")) msg.optBoolean("kid") else null
                me.online = true
                sendMembers(f)
            }
            "quiet" -> { me.quiet = msg.optJSONObject("quiet"); sendMembers(f) }
            "call" -> {
                val callee = f.members[msg.optString("to")]
                when {
                    callee == null || !callee.online || callee.ws == null -> send(me, JSONObject().put("t", "call_end").put("reason", "gone"))
                    me.call != null || callee.call != null -> send(me, JSONObject().put("t", "call_end").put("reason", "busy"))
                    else -> {
                        val c = Call(UUID.randomUUID().toString(), me, callee)
                        me.call = c; callee.call = c
                        send(me, JSONObject().put("t", "calling").put("callId", c.id))
                        send(callee, JSONObject().put("t", "incoming").put("callId", c.id)
                            .put("from", me.id).put("fromName", me.name))
                        c.timer = timers.schedule({
                            synchronized(lock) {
                                if (!c.answered && me.call === c) {
                                    endCall(c)
                                    send(c.caller, end(c, "timeout"))
                                    send(c.callee, end(c, "missed"))
                                }
                            }
                        }, callTimeoutMs, TimeUnit.MILLISECONDS)
                    }
                }
            }
            "answer" -> {
                val c = me.call?.takeIf { it.id == msg.optString("callId") && it.callee === me && !it.answered } ?: return
                c.answered = true
                c.timer?.cancel(false)
                val active = JSONObject().put("t", "call_active").put("callId", c.id)
                send(c.caller, active); send(c.callee, active)
            }
            "hangup" -> {
                val c = me.call ?: return
                if (msg.has("callId") && msg.optString("callId") != c.id) return
                endCall(c)
                send(c.other(me), end(c, when {
                    c.answered -> "hangup"
                    me === c.callee -> "declined"
                    else -> "missed"
                }))
            }
            "ptt_start" -> {
                val to = msg.optString("to")
                me.talkTo = if (to == "*") f.members.values.filter { it !== me } else listOfNotNull(f.members[to])
                val start = JSONObject().put("t", "ptt_start").put("from", me.id).put("fromName", me.name)
                me.talkTo.forEach { send(it, start) }
            }
            "ptt_end" -> {
                val end = JSONObject().put("t", "ptt_end").put("from", me.id)
                me.talkTo.forEach { send(it, end) }
                me.talkTo = emptyList()
            }
            "sos" -> {
                val id = msg.optString("id")
                val s = f.sos.getOrPut(id) {
                    JSONObject().put("t", "sos").put("id", id).put("from", me.id).put("fromName", me.name)
                        .put("at", System.currentTimeMillis()).put("acks", JSONArray())
                }
                if (s.getString("from") != me.id) return
                for (k in listOf("lat", "lng", "acc")) if (msg.has(k)) s.put(k, msg.get(k))
                broadcast(f, s)
            }
            "sos_end" -> {
                val s = f.sos[msg.optString("id")]?.takeIf { it.getString("from") == me.id } ?: return
                f.sos.remove(s.getString("id"))
                broadcast(f, JSONObject().put("t", "sos_end").put("id", s.getString("id"))
                    .put("fromName", s.getString("fromName")))
            }
            "sos_ack" -> {
                val s = f.sos[msg.optString("id")] ?: return
                s.getJSONArray("acks").put(JSONObject().put("name", me.name))
                broadcast(f, JSONObject().put("t", "sos_ack").put("id", s.getString("id")).put("byName", me.name))
            }
        }
    }

    private fun end(c: Call, reason: String) = JSONObject().put("t", "call_end").put("callId", c.id).put("reason", reason)

    private fun endCall(c: Call) {
        c.timer?.cancel(false)
        c.caller.call = null; c.callee.call = null
    }
}

fun main(args: Array<String>) {
    val relay = Relay(publicUrl = args.getOrNull(0)).start()
    println("relay at ${relay.url}")
    Thread.currentThread().join()
}
