package com.syraren.app

/**
 * Echo control for on-speaker calls:
 *
 *  - a soft duck while far-end audio is coming out (down to [ECHO_GAIN], about
 *    −18 dB), unless the local signal is clearly louder than the far end;
 *  - a short mute of the first transmitted frames, followed by a fade-in;
 *  - closing is immediate, reopening rises gradually.
 */
object EchoGate {
    private const val HOLD_MS = 450L     // how long "far end is talking" outlives its last frame
    private const val ECHO_GAIN = 0.12f  // ~-18 dB
    private const val MUTE_FRAMES = 6    // first frames that never leave
    private const val FADE_IN_FRAMES = 20

    @Volatile private var farLevel = 0.0
    @Volatile private var farUntil = 0L

    private var gain = 1f

    fun reset() { farLevel = 0.0; farUntil = 0L; gain = 1f }

    /** A far-end frame just hit the speaker. Only energetic frames count. */
    fun onPlayed(frame: ByteArray, offset: Int, length: Int) {
        val rms = rms(frame, offset, length)
        // Frames at RMS 300 or below are ignored, so quiet playout never starts or extends the
        // hold.
        if (rms > 300) {
            // The level decays by 10% per energetic frame unless the new frame is louder: 1000
            // then 500 gives 900.
            farLevel = maxOf(rms, farLevel * 0.9)
            farUntil = System.currentTimeMillis() + HOLD_MS
        }
    }

    /** One mic frame; attenuates in place. [frameNo] is active-capture order. */
    fun processMic(buf: ByteArray, length: Int, frameNo: Int) {
        // While the far end is playing, only a local signal at least 2.5× the
        // far-end level passes unducked; quieter input is treated as echo.
        val rms = rms(buf, 0, length)
        val withinHold = System.currentTimeMillis() < farUntil
        // Priority: the startup mute wins, then the echo duck, otherwise full gain.
        val target = when {
            frameNo < MUTE_FRAMES -> 0f
            // Example: with far level 1000, local RMS below 2500 is ducked to 0.12.
            withinHold && rms < farLevel * 2.5 -> ECHO_GAIN
            else -> 1f
        }
        // Drop to a lower target at once; rise by at most 0.15 per frame.
        if (target < gain) gain = target else gain = minOf(target, gain + 0.15f)
        if (frameNo < MUTE_FRAMES + FADE_IN_FRAMES) {
            // Caps gain to a ramp: frames 0 to 6 give 0, frame 16 gives 0.5, frame 26 and later
            // give 1.
            gain = minOf(gain,
                (frameNo - MUTE_FRAMES).coerceAtLeast(0) / FADE_IN_FRAMES.toFloat())
        }
        // Near-unity gain leaves the buffer untouched, skipping the per-sample loop.
        if (gain >= 0.999f) return
        var i = 0
        // Samples are 16-bit little-endian; a trailing odd byte is left as is.
        while (i + 1 < length) {
            val s = ((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8))
                .toShort() * gain
            buf[i] = s.toInt().toByte()
            buf[i + 1] = (s.toInt() shr 8).toByte()
            i += 2
        }
    }

    private fun rms(buf: ByteArray, offset: Int, len: Int): Double {
        var sum = 0.0
        var n = 0
        var i = offset
        // Only whole samples within offset..offset+len count; fewer than two bytes yields 0.0.
        while (i + 1 < offset + len) {
            val s = ((buf[i].toInt() and 0xff) or (buf[i + 1].toInt() shl 8))
                .toShort().toDouble()
            sum += s * s
            n++
            i += 2
        }
        return if (n == 0) 0.0 else kotlin.math.sqrt(sum / n)
    }
}
