package com.syraren.app

import android.content.Context
import android.media.AudioManager

/** Audio routing for a call: communication mode on the speaker (EchoGate covers the echo). */
object CallAudio {
    private var previousMode = AudioManager.MODE_NORMAL

    fun begin(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        previousMode = am.mode
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        am.isSpeakerphoneOn = true
    }

    fun end(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java)
        am.isSpeakerphoneOn = false
        am.mode = previousMode
    }
}
