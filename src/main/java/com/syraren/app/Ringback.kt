package com.syraren.app

import android.media.AudioManager
import android.media.ToneGenerator

/** Caller-side tones: ring-back while the call is placed, a short busy tone when it fails. */
object Ringback {
    private var tone: ToneGenerator? = null

    fun start() {
        stop()
        tone = generator()?.also { it.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
    }

    fun stop() {
        tone?.stopTone(); tone?.release(); tone = null
    }

    /** Three seconds of busy tone, replacing the ring-back. */
    fun busy() {
        stop()
        tone = generator()?.also { it.startTone(ToneGenerator.TONE_SUP_BUSY, 3000) }
    }

    private fun generator() = try {
        ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80)
    } catch (e: RuntimeException) { null }
}
