package com.syraren.app

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Voice/text messages — client of the hub's REST API. Recordings are staged
 * to a cache file and uploaded as raw bytes.
 */
object Messages {

    private val main = Handler(Looper.getMainLooper())
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** Fired (on main thread) whenever messages, recording or playback state may have changed. */
    var onChange: (() -> Unit)? = null

    /**
     * Written from the main thread but readable from any thread.
     */
    @Volatile var playingId: String? = null; private set

    // -- send ---------------------------------------------------------------

    /** Enum so each failure shows a sensible distinct message. */
    enum class SendResult(val message: String?) {
        SENT(null),
        TOO_SHORT("太短了，要按住說話喔"),
        RECORD_FAILED("錄音失敗，請再試一次"),
        NETWORK("網路連不上，請再試一次");
    }

    fun sendText(to: String, text: String, done: (Boolean) -> Unit) {
        val body = JSONObject()
            .put("from", Prefs.id).put("to", to).put("text", text)
            .toString()
        post("/text", body.toRequestBody(JSON), done)
    }

    // -- press-to-talk recording into a voice message -------------------------

    private var recorder: MediaRecorder? = null
    private var recordFile: File? = null
    private var recordStart = 0L
    @Volatile
    var recording = false
        private set

    fun startRecording(context: Context): Boolean {
        // Already recording: reports success without starting a second file.
        if (recording) return true
        val file = File(context.cacheDir, "voice-${System.currentTimeMillis()}.m4a")
        try {
            // Held in the field at once, so the catch below releases it when setup throws.
            val rec = MediaRecorder().also { recorder = it }
            // VOICE_COMMUNICATION: the capture source meant for voice chat.
            rec.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            rec.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            rec.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            rec.setAudioChannels(1)
            // Mono AAC at 16 kHz and 32 kbps keeps uploads small for speech.
            rec.setAudioSamplingRate(16000)
            rec.setAudioEncodingBitRate(32000)
            rec.setOutputFile(file.absolutePath)
            rec.prepare()
            rec.start()
            recordFile = file
            recordStart = System.currentTimeMillis()
            recording = true
            changed()
            return true
        } catch (e: Exception) {
            Log.w("Messages", "cannot record", e)
            EventLog.add("voice_rec_error", "start: ${e.javaClass.simpleName} ${e.message}")
            recorder?.release()
            recorder = null
            return false
        }
    }

    /** Stop recording and upload what was captured, reporting the outcome to [done]. */
    fun stopAndSendVoice(to: String, done: (SendResult) -> Unit) {
        // A second stop, or a stop without a start, returns without ever calling done.
        if (!recording) return
        // Cleared before stopping so this recording cannot be stopped and sent twice.
        recording = false
        // The held time is measured from start, not from the encoded length. It goes to the hub as
        // the ms parameter and feeds the TOO_SHORT check.
        val held = System.currentTimeMillis() - recordStart
        val file = recordFile
        // stop() throws (RuntimeException) when the clip is too short to be
        // valid — treat that as "recording failed", not silence.
        val stopped = try { recorder?.stop(); true } catch (e: Exception) {
            Log.w("Messages", "stop failed", e); false
        }
        // Release runs even when stop() threw, so the recorder never stays allocated.
        recorder?.release()
        recorder = null
        changed()

        val size = file?.length() ?: 0L

        // Used only on paths that never upload. It logs why, deletes the staged file and reports
        // the result.
        fun finish(result: SendResult) {
            EventLog.add("voice_not_sent", "${result.name} held=${held}ms bytes=$size stopped=$stopped")
            file?.delete()
            done(result)
        }

        // Too short / failed to encode → don't even try to upload.
        if (held < 800) return finish(SendResult.TOO_SHORT)
        // A file under 500 bytes counts as a failed encode rather than a short clip.
        if (file == null || !stopped || size < 500) return finish(SendResult.RECORD_FAILED)

        // The upload runs off the main thread. The file is deleted whether or not it succeeded,
        // and done is posted back to the main thread.
        thread {
            val result = try {
                val req = Request.Builder()
                    .url("${Hub.HTTP}/voice?to=$to&ms=$held")
                    .post(file.asRequestBody("audio/mp4".toMediaType()))
                    .build()
                Hub.http.newCall(req).execute().use { r ->
                    EventLog.add("voice_upload", "http ${r.code} held=${held}ms bytes=$size")
                    // A non-2xx reply is reported as NETWORK, the same as a connection failure.
                    if (r.isSuccessful) SendResult.SENT else SendResult.NETWORK
                }
            } catch (e: Exception) {
                EventLog.add("voice_upload", "failed ${e.javaClass.simpleName}: ${e.message} bytes=$size")
                SendResult.NETWORK
            }
            file.delete()
            main.post { done(result) }
        }
    }

    // -- list / play / read --------------------------------------------------

    fun load(done: (List<Message>) -> Unit) {
        thread {
            // Any failure (network, missing body, bad JSON, missing required field) yields an
            // empty list, so the caller cannot tell it apart from having no messages.
            val list = try {
                val req = Request.Builder()
                    .url("${Hub.HTTP}/messages?me=${Prefs.id}").build()
                Hub.http.newCall(req).execute().use { r ->
                    val arr = JSONArray(r.body!!.string())
                    (0 until arr.length()).map { i ->
                        val o = arr.getJSONObject(i)
                        // kind defaults to "voice" when absent. Other optional fields default to
                        // "", 0 or false. The list is sorted newest first by at.
                        Message(
                            id = o.getString("id"),
                            kind = o.optString("kind", "voice"),
                            from = o.getString("from"),
                            fromName = o.optString("fromName"),
                            to = o.getString("to"),
                            at = o.getLong("at"),
                            durationMs = o.optLong("durationMs"),
                            text = o.optString("text"),
                            read = o.optBoolean("read"),
                            mime = o.optString("mime"),
                            size = o.optLong("size"),
                        )
                    }.sortedByDescending { it.at }
                }
            } catch (e: Exception) {
                Log.w("Messages", "list failed", e)
                emptyList()
            }
            main.post { done(list) }
        }
    }

    private var player: MediaPlayer? = null
    private var appContext: Context? = null

    fun play(context: Context, msg: Message) {
        // Stopping first restores the volume from any earlier playback before boosting again.
        stopPlaying()
        appContext = context.applicationContext
        // Playback goes over the media stream, boosted while it plays.
        VolumeBoost.max(context, AudioManager.STREAM_MUSIC, "voice_message")
        playingId = msg.id
        changed()
        player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            // Streams straight from the hub with a bearer header. Playback begins in the prepared
            // listener because preparation is async.
            setDataSource(
                context, Uri.parse("${Hub.HTTP}/voice/file/${msg.id}"),
                mapOf("Authorization" to "Bearer ${Prefs.token}")
            )
            setOnPreparedListener { it.start() }
            setOnCompletionListener { stopPlaying() }
            // Returning true marks the error handled, so the completion listener is not also
            // fired.
            setOnErrorListener { _, _, _ -> stopPlaying(); true }
            prepareAsync()
        }
        // The message is marked read as soon as playback is requested, not when it finishes.
        markRead(context, msg)
    }

    /**
     * Can be called repeatedly. The volume is restored only while a player exists, so it is not
     * restored twice.
     */
    fun stopPlaying() {
        // Only restore if we actually boosted, and restore the stream we boosted.
        if (player != null) appContext?.let { VolumeBoost.restore(it, AudioManager.STREAM_MUSIC) }
        player?.release(); player = null
        playingId = null
        changed()
    }

    fun markRead(context: Context, msg: Message) {
        // The notification id is the sender id's hashCode, matching the 1:1 id used in
        // onNewMessage. A group notification is keyed on "*" and is not cancelled here.
        context.getSystemService(NotificationManager::class.java).cancel(msg.from.hashCode())
        // Only the recipient reports a message read, and only once. The outcome is ignored.
        if (msg.to == Prefs.id && !msg.read) {
            post("/messages/read/${msg.id}", "".toRequestBody()) { }
        }
    }

    // -- internals ------------------------------------------------------------

    private fun post(path: String, body: RequestBody, done: (Boolean) -> Unit) {
        thread {
            val ok = try {
                val req = Request.Builder().url("${Hub.HTTP}$path").post(body).build()
                Hub.http.newCall(req).execute().use { it.isSuccessful }
            } catch (e: Exception) {
                Log.w("Messages", "post $path failed", e)
                false
            }
            main.post { done(ok) }
        }
    }

    /** Post a notification for an incoming message and notify listeners.
     *  `group=true` opens the broadcast group page instead of a 1:1 chat. */
    fun onNewMessage(
        context: Context,
        fromId: String,
        fromName: String,
        kind: String,
        text: String,
        group: Boolean = false
    ) {
        // One notification per sender, or one for the group, so a newer message replaces the older
        // one. The same value is the PendingIntent request code, keeping each sender's intent
        // distinct under FLAG_UPDATE_CURRENT.
        val notifId = (if (group) "*" else fromId).hashCode()

        val open = PendingIntent.getActivity(
            context, notifId,
            // A 1:1 chat opens on the text tab for text messages and on the
            // voice tab for voice notes.
            if (group) ContactActivity.intent(context, "*", "全家")
            else ContactActivity.intent(context, fromId, fromName,
                startTab = if (kind == "voice") 2 else 3),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // Quiet channel when quiet mode is on or the member is marked inSchool.
        // Android locks a channel's sound after first create, so the two modes
        // have separate channel ids.
        val me = Hub.members.firstOrNull { it.id == Prefs.id }
        // A member missing from the list counts as not in school.
        val quieted = Prefs.quiet.isOn() || (me?.inSchool == true)
        val channel = if (quieted) "quiet" else "voice"
        // A text notification carries the message itself, so it can be read
        // without opening the app.
        val isVoice = kind == "voice"
        val notification = Notification.Builder(context, channel)
            .setSmallIcon(if (isVoice) android.R.drawable.ic_btn_speak_now
                          else android.R.drawable.sym_action_chat)
            .setContentTitle((if (group) "📢 全家・" else "") +
                (if (isVoice) "$fromName 傳來語音留言" else fromName))
            .setContentText(if (isVoice) "點一下收聽" else text)
            .setStyle(if (isVoice) null
                      else Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        context.getSystemService(NotificationManager::class.java)
            .notify(notifId, notification)

        changed()
    }

    /**
     * Always posted, so listeners run on the main thread even when called from a worker thread.
     */
    private fun changed() { main.post { onChange?.invoke() } }
}
