package com.syraren.app

import android.app.Activity
import android.os.Looper
import android.view.View
import java.time.Duration
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import relay.Host
import relay.Relay

/** The app on Robolectric against a fresh relay stand-in; [Device]s play the other phones. */
@RunWith(RobolectricTestRunner::class)
abstract class RelayTest {
    lateinit var relay: Relay
    /**
     * Open so a subclass can shorten how long the relay waits before ending an unanswered call.
     */
    open val callTimeoutMs = 30_000L

    @Before fun startRelay() {
        relay = Relay(callTimeoutMs = callTimeoutMs).start()
        // Set before any activity is built, so the app connects to this relay.
        Prefs.server = relay.url
    }

    @After fun stopRelay() {
        // Hub outlives the test: let a pending reconnect see it is no longer wanted.
        Hub.disconnect()
        // Advances the main looper's clock 31 s without real waiting, so delayed posts run before
        // the relay shuts down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        relay.shutdown()
    }

    fun main(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Opens [name]'s screen from the home tiles, or the whole family's for "全家". */
    fun contact(home: Activity, name: String): Activity {
        (if (name == "全家") Host.find(home, "📢 全家") else Host.find(home, name).parent as View).performClick()
        val opened = shadowOf(home).nextStartedActivity
        return Robolectric.buildActivity(ContactActivity::class.java, opened).setup().get()
    }

    /** Builds the next activity the app started, which must be a [type]. */
    fun <T : Activity> started(type: Class<T>): T {
        val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        check(next?.component?.className == type.name) { "started $next" }
        return Robolectric.buildActivity(type, next).setup().get()
    }

    /**
     * The 50 ms run lets work posted by the click take effect before the next step.
     */
    fun click(a: Activity, text: String) { Host.find(a, text).performClick(); Host.run(50) }

    fun screen(a: Activity) = Host.texts(a).joinToString("\n")

    lateinit var home: Activity

    /** The app creates a family as 爸爸, and 媽媽 joins it from another phone. */
    fun family(): Device {
        home = main().get()
        val code = createInApp(home)
        // Returns only once the home screen lists 媽媽, proving the app saw the join.
        return Device("媽媽").apply { join(code); connect() }.also { check(Host.until { "媽媽" in screen(home) }) }
    }

    /** Creates a family as 爸爸 through the app's own join screen; returns the invite code. */
    fun createInApp(a: Activity, name: String = "爸爸"): String {
        Host.find(a, "你的稱呼").text = name
        click(a, "建立新家庭")
        check(Host.until { Hub.connected && Hub.members.isNotEmpty() }) { screen(a) }
        // The invite code is the six digits after "邀請碼："; the test fails here if none is shown.
        return Regex("邀請碼：(\\d{6})").find(screen(a))!!.groupValues[1]
    }

    /** The entry for member [id] in a `members` event. */
    fun entry(members: JSONObject, id: String = Prefs.id): JSONObject? = members.getJSONArray("list")
        .let { l -> (0 until l.length()).map { l.getJSONObject(it) } }.firstOrNull { it.getString("id") == id }

    /** Another family phone, over plain HTTP and WebSocket calls. */
    inner class Device(val name: String) {
        val id = UUID.randomUUID().toString()
        var token = ""
        private val http = OkHttpClient()
        private var ws: WebSocket? = null
        /**
         * Filled on OkHttp's threads and read from the test thread: text frames as JSON here,
         * binary frames below.
         */
        val events = LinkedBlockingQueue<JSONObject>()
        val frames = LinkedBlockingQueue<ByteArray>()

        fun post(path: String, body: JSONObject = JSONObject()): Pair<Int, String> = http.newCall(
            Request.Builder().url(relay.url + path).header("Authorization", "Bearer $token")
                .post(body.toString().toRequestBody("application/json".toMediaType())).build()
        ).execute().use { it.code to it.body!!.string() }

        fun get(path: String): ByteArray = http.newCall(Request.Builder().url(relay.url + path)
            .header("Authorization", "Bearer $token").build()).execute().use { it.body!!.bytes() }

        fun messages() = JSONArray(String(get("/messages?me=$id")))
            .let { l -> (0 until l.length()).map { l.getJSONObject(it) } }

        fun create(): String {
            val r = JSONObject(post("/family/create", JSONObject().put("id", id).put("name", name)).second)
            token = r.getString("token")
            return r.getString("code")
        }

        fun join(code: String) {
            token = JSONObject(post("/join", JSONObject().put("id", id).put("code", code)).second).getString("token")
        }

        fun connect(): Device {
            ws = http.newWebSocket(Request.Builder().url(relay.url.replace("http", "ws") + "/ws")
                .header("Authorization", "Bearer $token").build(), object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { events.add(JSONObject(text)) }
                override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frames.add(bytes.toByteArray()) }
            })
            // OkHttp queues this until the socket opens, so hello is the first thing the relay
            // receives.
            send(JSONObject().put("t", "hello").put("name", name))
            return this
        }

        fun send(o: JSONObject) { ws!!.send(o.toString()) }
        fun send(frame: ByteArray) { ws!!.send(ByteString.of(*frame)) }

        /** The next event of type [t] this phone gets that [where] accepts, running the app meanwhile. */
        fun next(t: String, ms: Long = 10_000, where: (JSONObject) -> Boolean = { true }): JSONObject {
            var found: JSONObject? = null
            Host.until(ms) {
                // Events that don't match are polled and dropped, so a later next() can never see
                // them.
                while (found == null) found = (events.poll() ?: break).takeIf { it.optString("t") == t && where(it) }
                found != null
            }
            // Fails with the device's name and the awaited type if nothing matched in time.
            return checkNotNull(found) { "$name got no $t" }
        }
    }
}
