package com.syraren.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

/**
 * Client-side view of the (single) current call. Owns audio (mic streaming +
 * playout), kept off the Activity so an incoming call rings even when the app
 * isn't in the foreground — the service routes call frames and events here.
 */
object CallSession {
    enum class State { IDLE, OUTGOING, INCOMING, ACTIVE }

    @Volatile
    var state = State.IDLE
        private set
    var callId: String? = null
        private set
    var peerId = ""
        private set
    var peerName = ""
        private set
    var endReason = ""
        private set
    /** Wall-clock time (ms) when audio started flowing, for the UI timer. */
    var activeSince = 0L
        private set

    var onChange: (() -> Unit)? = null

    private val main = Handler(Looper.getMainLooper())
    private lateinit var app: Context
    private var mic: MicStreamer? = null
    private var player: PcmPlayer? = null
    private var answering = false   // this device is the one answering

    val busy get() = state != State.IDLE

    /** The receiver uses this to decide whether to ring. */
    fun shouldRing(id: String) = state == State.INCOMING && callId == id && !answering

    fun dial(ctx: Context, peer: Member) {
        if (busy) return
        app = ctx.applicationContext
        state = State.OUTGOING
        callId = null
        peerId = peer.id
        peerName = peer.name
        HubService.useMicrophone(ctx)
        Hub.send(JSONObject().put("t", "call").put("to", peer.id))
        Ringback.start()   // play the call tone to the caller immediately
        ctx.startActivity(CallActivity.intent(ctx))
        changed()
    }

    /** A ring arrived (possibly while backgrounded). Returns true if it was taken as the new incoming call. */
    fun ringing(ctx: Context, id: String, fromId: String, fromName: String): Boolean {
        // An id already held means a repeat ring for this call; it is dropped even while busy,
        // before the busy check.
        if (callId == id) return false        // duplicate ring for the same call
        if (busy) return false
        app = ctx.applicationContext
        state = State.INCOMING
        answering = false
        callId = id
        peerId = fromId
        peerName = fromName
        changed()
        return true
    }

    fun answer(ctx: Context) {
        // Answering needs a known call id in the ringing state; a second tap or a late tap after
        // the call ended sends nothing.
        if (callId == null || state != State.INCOMING) return
        app = ctx.applicationContext
        answering = true
        RingService.stop(ctx)
        HubService.useMicrophone(ctx)
        Hub.send(JSONObject().put("t", "answer").put("callId", callId))
        // Audio starts when the server confirms call_active.
        ctx.startActivity(CallActivity.intent(ctx))
    }

    fun hangup() {
        val id = callId
        Hub.send(JSONObject().put("t", "hangup").apply {
            // Without a call id yet, the hangup goes out unnamed.
            if (id != null) put("callId", id)
        })
        end("hangup")
    }

    /** Ends a still-incoming call locally as missed. Never ends a live call. */
    fun incomingGone() {
        if (state == State.INCOMING) end("missed")
    }

    /** Server WS events: incoming, calling, call_active, call_end. */
    fun onEvent(ctx: Context, msg: JSONObject) {
        app = ctx.applicationContext
        when (msg.getString("t")) {
            "incoming" -> {
                val id = msg.getString("callId")
                ringing(ctx, id, msg.getString("from"), msg.getString("fromName"))
                // The ring service starts only if this event became the current incoming call, so
                // a ring arriving during another call stays silent.
                if (shouldRing(id)) {
                    RingService.start(ctx, msg.getString("fromName"), id)
                }
            }
            "calling" -> if (state == State.OUTGOING) callId = msg.getString("callId")
            "call_active" -> if (msg.optString("callId") == callId) startAudio()
            "call_end" -> {
                // Only an end aimed at our call id (or naming none) applies — a
                // stale one would otherwise kill a call we just took.
                val ended = msg.optString("callId")
                if (ended.isEmpty() || ended == callId) end(msg.optString("reason"))
            }
        }
        changed()
    }

    /** Incoming PCM bytes from the hub. */
    fun onAudio(frame: ByteArray) { player?.offer(frame) }

    private fun startAudio() {
        // A repeated call_active must not restart audio or reset the timer and statistics.
        if (state == State.ACTIVE) return
        state = State.ACTIVE
        activeSince = System.currentTimeMillis()
        Ringback.stop()
        // Count uplink frames skipped during this call.
        Hub.callFramesSkipped = 0
        CallAudio.begin(app)
        player = PcmPlayer(voiceCall = true).also { it.start() }
        mic = MicStreamer(Hub.AUDIO_CALL, voiceCall = true).also { it.start() }
        EventLog.add("call_active")
    }

    private fun end(reason: String) {
        // Ending is idempotent: after the first end, later hangups, call_end events or missed
        // timeouts do nothing.
        if (state == State.IDLE) return
        // Both flags are captured before the state changes, since the tone choice and the
        // statistics line depend on the previous state.
        val wasAudio = state == State.ACTIVE
        val wasOutgoing = state == State.OUTGOING
        state = State.IDLE
        // Only a caller whose call never connected hears the busy tone, and only for these
        // reasons; any other end just silences the ringback.
        if (wasOutgoing && reason in setOf(
                "busy", "declined", "timeout", "missed", "gone")) {
            Ringback.busy()     // the busy tone replaces the ringback
        } else {
            Ringback.stop()
        }
        endReason = reason
        callId = null
        if (wasAudio) {
            // One line of call statistics: frames sent by the mic, uplink
            // frames skipped, frames received, player underruns and drops.
            val secs = (System.currentTimeMillis() - activeSince) / 1000
            EventLog.add("call_stats",
                "${secs}s sent=${mic?.framesSent} skippedUplink=${Hub.callFramesSkipped} " +
                    "recv=${player?.received} underruns=${player?.underruns} " +
                    "dropped=${player?.dropped} end=$reason")
        }
        // Mic and player are stopped and cleared on every end, so onAudio after the call is a
        // no-op.
        mic?.stop(); mic = null
        player?.stopNow(); player = null
        if (wasAudio) CallAudio.end(app)
        RingService.stop(app)
        HubService.touch()
        changed()
    }

    /**
     * Listeners always run on the main thread, whichever thread changed the state.
     */
    private fun changed() { main.post { onChange?.invoke() } }
}
