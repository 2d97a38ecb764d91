package com.syraren.app

import android.content.Context
import org.json.JSONObject

/**
 * Push-to-talk. Talking streams the mic as 0x02 frames between ptt_start and ptt_end; hearing
 * plays another member's frames from their ptt_start until their ptt_end.
 */
object Ptt {
    /** Fired on the main thread with the name of who is talking to us, or null when nobody is. */
    var onTalker: ((String?) -> Unit)? = null

    @Volatile var talker: String? = null
        private set

    private var mic: MicStreamer? = null
    @Volatile private var player: PcmPlayer? = null

    val talking get() = mic != null

    /** Start talking to a member id, or to "*" for the whole family. */
    fun press(ctx: Context, to: String) {
        if (mic != null) return
        HubService.useMicrophone(ctx)
        Hub.send(JSONObject().put("t", "ptt_start").put("to", to))
        mic = MicStreamer(Hub.AUDIO_PTT, voiceCall = false).also { it.start() }
        EventLog.add("ptt_start", to)
    }

    fun release() {
        val m = mic ?: return
        m.stop(); mic = null
        Hub.send(JSONObject().put("t", "ptt_end"))
        EventLog.add("ptt_end", "${m.framesSent} frames")
        HubService.touch()
    }

    /** Incoming 0x02 frames, from the socket thread. */
    fun onAudio(frame: ByteArray) { player?.offer(frame) }

    fun onEvent(ctx: Context, msg: JSONObject) {
        when (msg.optString("t")) {
            "ptt_start" -> {
                // A new talker replaces the old one; what the old one said still plays out.
                player?.finish()
                player = PcmPlayer(voiceCall = false).also { it.start() }
                talker = msg.optString("fromName")
                HubService.touch()
            }
            "ptt_end" -> { player?.finish(); player = null; talker = null }
        }
        onTalker?.invoke(talker)
    }
}
