package com.syraren.app

/** Wire-format constants. */
object Pcm {
    /**
     * One 20 ms frame is 16000 × 2 bytes × 20 / 1000 = 640 bytes.
     */
    const val RATE = 16_000
    // 20 ms mono s16le frames.
    const val FRAME_BYTES = RATE * 2 * 20 / 1000
}
