/*
 * Plays 16-bit mono PCM frames on its own audio thread while the network side only enqueues them.
 * offer() appends each frame to a blocking queue. The thread started by start() takes frames from
 * that queue, writes them to a streaming AudioTrack and, in voice-call mode, also hands them to
 * EchoGate. finish() lets the queue drain before the thread exits, while stopNow() clears the
 * queue and waits briefly for the thread. The worker releases the track in a finally block.
 */
package com.syraren.app

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * 收到的 16k PCM 播放器 —— 收/播解耦：
 *  1) 网络线程只入队，永不阻塞；通话模式下队列超 [MAX_QUEUE] 时丢最旧帧到 [CATCH_UP_TO]（实时通话宁丢勿卡）。
 *  2) 通话模式下播放线程攒够 [PREFILL] 帧再开播，断流后重新预充。
 *  3) 通话模式下播放帧送 EchoGate 当回声参考。
 */
class PcmPlayer(private val voiceCall: Boolean) {
    /**
     * Only the voice-call branch of offer() limits this queue; in media mode it grows whenever
     * frames arrive faster than they play.
     */
    private val queue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var finished = false
    @Volatile private var stopped = false   // 立即停播
    private var worker: Thread? = null

    @Volatile var received = 0
        private set
    @Volatile var dropped = 0
        private set
    @Volatile var underruns = 0
        private set

    fun start() {
        // After stopNow() has set stopped, start() does nothing, so a stopped player cannot be
        // started again.
        if (stopped) return
        worker = thread(name = "player") {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val usage = if (voiceCall) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            val minBuf = AudioTrack.getMinBufferSize(Pcm.RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is at least the platform minimum, and otherwise 4 frames in a call or 8
            // frames for media.
            val track = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(usage).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setAudioFormat(AudioFormat.Builder().setSampleRate(Pcm.RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).setEncoding(AudioFormat.ENCODING_PCM_16BIT).build())
                .setBufferSizeInBytes(maxOf(minBuf, (if (voiceCall) 4 else 8) * Pcm.FRAME_BYTES))   // 通话 4 帧、普通播放 8 帧
                .setTransferMode(AudioTrack.MODE_STREAM)
                .build()
            track.play()
            try {
                var prefilling = voiceCall
                try {
                    while (!stopped && !(finished && queue.isEmpty())) {
                        // In voice mode the loop sleeps 5 ms at a time until PREFILL frames (about
                        // 100 ms of 20 ms frames) are queued.
                        if (prefilling) {
                            // After finish() no more frames come, so what is queued plays out.
                            if (queue.size >= PREFILL || finished) prefilling = false else { Thread.sleep(5); continue }
                        }
                        // The 60 ms timeout limits how long the thread takes to notice stopped or
                        // finished when no frames arrive.
                        val frame = queue.poll(60, TimeUnit.MILLISECONDS)
                        if (frame == null) {
                            // A gap during a call counts as an underrun and returns the loop to
                            // prefilling, so playback resumes only after a new cushion of frames
                            // has built up.
                            if (voiceCall && !finished) { prefilling = true; underruns++ }
                            continue
                        }
                        // Byte 0 of each frame is skipped: only the remaining size - 1 bytes are
                        // played and passed to EchoGate.
                        track.write(frame, 1, frame.size - 1)
                        if (voiceCall) EchoGate.onPlayed(frame, 1, frame.size - 1)
                    }
                } catch (ignored: InterruptedException) {}
            } finally {
                // 退出路径：stop 失败也照常释放
                runCatching { track.stop() }
                track.release()
            }
        }
    }

    fun offer(frame: ByteArray) {   // 网络线程调用，永不阻塞
        // With MAX_QUEUE 15 and CATCH_UP_TO 9, a queue of 16 frames polls the 7 oldest and counts
        // them in dropped; the new frame then brings the queue to 10.
        received++
        if (voiceCall && queue.size > MAX_QUEUE) {   // 超上限：丢最旧帧到追平位
            while (queue.size > CATCH_UP_TO) { queue.poll(); dropped++ }
        }
        queue.offer(frame)
    }

    fun finish() { finished = true }
    fun stopNow() {
        // The worker is not interrupted, so it exits at its next stopped check, at most about one
        // 60 ms poll later.
        stopped = true; queue.clear()
        // 等 worker 退出（≤500ms）再返回
        worker?.join(500)
        worker = null
    }
    /**
     * Reflects only the queue; frames already written to the AudioTrack may still be sounding.
     */
    val idle: Boolean get() = queue.isEmpty()

    companion object {
        // ~20ms 帧
        private const val PREFILL = 5      // 通话开播前预充帧数
        private const val MAX_QUEUE = 15   // 通话队列上限，超过即丢帧
        private const val CATCH_UP_TO = 9  // 丢帧后保留的队列深度
    }
}
