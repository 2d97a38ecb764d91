package com.syraren.app

import android.content.Context
import android.media.AudioManager

/** Raises a stream to its maximum while something must be heard, then puts it back. */
object VolumeBoost {
    private val saved = HashMap<Int, Int>()

    /** Remembers [stream]'s volume once, until [restore], and raises it to the maximum. */
    fun max(ctx: Context, stream: Int, tag: String) {
        val am = ctx.getSystemService(AudioManager::class.java)
        if (stream !in saved) saved[stream] = am.getStreamVolume(stream)
        am.setStreamVolume(stream, am.getStreamMaxVolume(stream), 0)
        EventLog.add("volume_boost", "$tag from ${saved[stream]}")
    }

    fun restore(ctx: Context, stream: Int) {
        val volume = saved.remove(stream) ?: return
        ctx.getSystemService(AudioManager::class.java).setStreamVolume(stream, volume, 0)
    }
}
