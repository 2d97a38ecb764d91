/*
 * Captures 16 kHz mono 16-bit PCM from the microphone on a dedicated urgent-priority thread and
 * hands each non-empty read to Hub.sendAudio, tagged with kind. start() sets the running flag and
 * spawns the worker. stop() clears the flag and waits up to 500 ms for the loop to exit and
 * release the recorder. For voice calls it also attaches whichever hardware echo canceller and
 * noise suppressor the device offers, resets EchoGate, and runs each frame through
 * EchoGate.processMic before sending.
 */
package com.syraren.app

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.NoiseSuppressor
import android.os.Process
import android.util.Log
import kotlin.concurrent.thread
import kotlin.math.max

/**
 * Captures microphone PCM and streams fixed 20 ms frames through the hub.
 * Runs on its own thread.
 */
class MicStreamer(private val kind: Byte, private val voiceCall: Boolean) {

    /**
     * Volatile because stop() writes it from the caller's thread while the worker loop reads it.
     */
    @Volatile private var running = false
    private var worker: Thread? = null
    /**
     * Written only by the worker thread and volatile so other threads see the current count;
     * partial reads shorter than a frame count too.
     */
    @Volatile var framesSent = 0; private set

    @SuppressLint("MissingPermission")
    fun start() {
        running = true
        worker = thread(name = "mic") {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            val minBuf = AudioRecord.getMinBufferSize(
                Pcm.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val record = try {
                // FRAME_BYTES is 16000*2*20/1000 = 640, so the internal buffer holds at least four
                // frames (2560 bytes), or the platform minimum if that is larger.
                AudioRecord(
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    Pcm.RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    max(minBuf, Pcm.FRAME_BYTES * 4)
                )
            } catch (e: Exception) {
                Log.w("MicStreamer", "no mic", e)
                EventLog.add("mic_error", "create: ${e.message}")
                return@thread
            }

            // A constructed recorder can still be unusable, and it must be released here because
            // the finally block below is never reached on this path.
            if (record.state != AudioRecord.STATE_INITIALIZED) {
                EventLog.add("mic_error", "not initialized (mic busy or no permission)")
                record.release(); return@thread
            }
            // Hardware echo cancellation and noise suppression only for voice calls; released
            // with the recorder.
            val effects = mutableListOf<AudioEffect>()
            if (voiceCall) {
                // An effect that is created but fails to enable is still kept in effects, so it is
                // released; aec is true only when enabling took hold.
                val aec = if (AcousticEchoCanceler.isAvailable())
                    AcousticEchoCanceler.create(record.audioSessionId)?.also { effects += it }
                        ?.apply { enabled = true }?.enabled ?: false else false
                val ns = if (NoiseSuppressor.isAvailable())
                    NoiseSuppressor.create(record.audioSessionId)?.also { effects += it }
                        ?.apply { enabled = true }?.enabled ?: false else false
                EventLog.add("call_mic", "hardware echo cancel=$aec noise suppress=$ns")
                EchoGate.reset()   // fresh session: re-baseline the software gate too
            }

            val buf = ByteArray(Pcm.FRAME_BYTES)
            try {
                record.startRecording()
                var emptyReads = 0; var callFrames = 0
                while (running) {
                    val n = record.read(buf, 0, buf.size)
                    if (n > 0) {
                        if (voiceCall) {
                            // callFrames is the frame index since this session's EchoGate.reset().
                            EchoGate.processMic(buf, n, callFrames)
                            callFrames++
                        }
                        Hub.sendAudio(kind, buf, n)
                        framesSent++
                    } else if (++emptyReads == 1)
                        EventLog.add("mic_error", "read returned $n")
                }
            } catch (e: Exception) {
                Log.w("MicStreamer", "recording failed", e)
                EventLog.add("mic_error", "record: ${e.message}")
            } finally {
                // stop() can throw if recording never started; runCatching lets the effects and
                // recorder still be released.
                runCatching { record.stop() }
                effects.forEach { it.release() }
                record.release()
            }
        }
    }

    fun stop() {
        running = false
        worker?.join(500)
        worker = null
    }
}
