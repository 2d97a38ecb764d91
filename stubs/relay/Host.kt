// The host's part of running the app here: Robolectric stands in for the phone. It runs the main
// looper in real time (replies arrive on other threads), reads what a screen shows, and gives the
// shadow microphone a real-time voice so frames come at a phone's pace.
package relay

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack

object Host {
    /** Runs the main looper for about [ms] of real time, its clock keeping pace. */
    fun run(ms: Long) {
        repeat((ms / 10).toInt().coerceAtLeast(1)) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        }
    }

    /** Runs the main looper until [done] holds, at most about [ms]; returns whether it did. */
    fun until(ms: Long = 10_000, done: () -> Boolean): Boolean {
        repeat((ms / 20).toInt()) { if (done()) return true; run(20) }
        return done()
    }

    /** Every text the screen shows, in view order; an empty field shows its hint. */
    fun texts(a: Activity): List<String> = texts(a.findViewById<View>(android.R.id.content))

    fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is EditText -> listOf(v.text.ifEmpty { v.hint ?: "" }.toString())
        v is TextView -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }.filter { it.isNotBlank() }

    /** The first visible view showing just [text], else the first that shows it among more. */
    fun find(a: Activity, text: String): TextView {
        val shown = views(a.window.decorView).filterIsInstance<TextView>().filter { it.isShown }
            .map { it to it.text.ifEmpty { it.hint ?: "" }.toString() }
        return (shown.firstOrNull { it.second == text } ?: shown.firstOrNull { text in it.second })?.first
            ?: error("no \"$text\" on the screen: ${texts(a)}")
    }

    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** What the app plays on the shadow speaker, a write at a time. */
    fun speaker() = LinkedBlockingQueue<ByteArray>().also { heard ->
        ShadowAudioTrack.addAudioDataListener { _, bytes, _ -> heard.add(bytes) }
    }

    /** A 440 Hz tone, one read per 20 ms as a real microphone gives it. */
    fun voice() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        var n = 0
        override fun readInByteArray(b: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
            Thread.sleep(20)
            var i = offset
            while (i + 1 < offset + size) {
                val s = (8000 * sin(2 * Math.PI * 440 * n++ / 16000)).toInt()
                b[i] = s.toByte(); b[i + 1] = (s shr 8).toByte(); i += 2
            }
            return size
        }
    })
}
