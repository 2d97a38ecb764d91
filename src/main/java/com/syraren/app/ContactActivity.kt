package com.syraren.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import com.syraren.app.Ui.bigButton
import com.syraren.app.Ui.column
import com.syraren.app.Ui.dp
import com.syraren.app.Ui.label
import com.syraren.app.Ui.setScreen

/**
 * One member, or the whole family when id is "*". Tabs: 0 call, 1 push-to-talk, 2 voice
 * messages, 3 text, photos and videos.
 */
class ContactActivity : Activity() {

    companion object {
        private const val PICK = 7

        fun intent(ctx: Context, id: String, name: String, startTab: Int = 0) =
            Intent(ctx, ContactActivity::class.java)
                .putExtra("id", id).putExtra("name", name).putExtra("tab", startTab)

        /** down while the finger is on the view, up when it leaves. */
        @SuppressLint("ClickableViewAccessibility")
        fun View.onHold(down: (View) -> Unit, up: () -> Unit) = setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { v.isPressed = true; down(v) }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> { v.isPressed = false; up() }
            }
            true
        }
    }

    private lateinit var id: String
    private lateinit var name: String
    private var tab = 0
    private lateinit var tabs: LinearLayout
    private lateinit var status: TextView
    private lateinit var page: LinearLayout
    private lateinit var list: LinearLayout
    private val clock = SimpleDateFormat("MM/dd HH:mm", Locale.US)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getStringExtra("id")!!
        name = intent.getStringExtra("name").orEmpty()
        tabs = LinearLayout(this)
        status = label("", 16f)
        page = column()
        setScreen(column(label("${if (id == "*") "📢" else Ui.avatar(name)} $name", 24f), tabs, status,
            ScrollView(this).apply { addView(page) }))
        show(intent.getIntExtra("tab", 0))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        show(intent.getIntExtra("tab", tab))
    }

    override fun onResume() {
        super.onResume()
        Messages.onChange = { reload() }
        Ptt.onTalker = { who -> status.text = who?.let { "🔊 $it 正在說話" } ?: "" }
        reload()
    }

    override fun onPause() {
        Messages.onChange = null
        Ptt.onTalker = null
        Ptt.release()
        super.onPause()
    }

    /** Builds a tab's controls; only its list is refilled on changes, so a held button stays. */
    private fun show(which: Int) {
        tab = if (id == "*" && which == 0) 1 else which
        tabs.removeAllViews()
        listOf("📞 通話", "🎙 對講", "🔊 語音", "💬 訊息").forEachIndexed { i, t ->
            // The whole family cannot be called.
            if (i == 0 && id == "*") return@forEachIndexed
            tabs.addView(bigButton(t, if (i == tab) Ui.LEMON else Ui.CLOUD) { show(i) }.apply { textSize = 15f },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }
        page.removeAllViews()
        status.text = ""
        list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        when (tab) {
            0 -> page.addView(bigButton("📞 打電話給$name", Ui.MINT) {
                val member = Hub.members.firstOrNull { it.id == id }
                if (member == null) status.text = "找不到這位家人" else CallSession.dial(this, member)
            })
            1 -> page.addView(bigButton("🎙 按住說話", Ui.SKY).apply {
                onHold({ Ptt.press(this@ContactActivity, this@ContactActivity.id) }) { Ptt.release() }
            })
            2 -> page.addView(bigButton("🎤 按住錄音", Ui.PEACH).apply {
                onHold({
                    if (!Messages.startRecording(this@ContactActivity))
                        status.text = Messages.SendResult.RECORD_FAILED.message
                }) {
                    Messages.stopAndSendVoice(this@ContactActivity.id) { r -> status.text = r.message ?: "已送出"; reload() }
                }
            })
            3 -> {
                val box = EditText(this).apply { hint = "想說什麼？" }
                page.addView(box)
                page.addView(bigButton("送出", Ui.MINT) {
                    val text = box.text.toString().trim()
                    if (text.isNotEmpty()) Messages.sendText(id, text) { ok ->
                        if (ok) { box.setText(""); reload() } else status.text = "傳送失敗，請再試一次"
                    }
                })
                page.addView(bigButton("📷 照片 / 影片", Ui.LAVENDER) { pick() })
            }
        }
        page.addView(list)
        reload()
    }

    private fun ours(m: Message) = if (id == "*") m.to == "*"
        else (m.from == id && m.to == Prefs.id) || (m.from == Prefs.id && m.to == id)

    private fun reload() {
        if (tab < 2) return
        Messages.load { all -> if (!isDestroyed) fill(all.filter(::ours)) }
    }

    private fun fill(messages: List<Message>) {
        list.removeAllViews()
        for (m in messages) {
            val voice = m.kind == "voice"
            if (voice != (tab == 2)) continue
            val who = "${m.fromName} · ${clock.format(Date(m.at))}" + if (!m.read && m.to == Prefs.id) " ●" else ""
            when (m.kind) {
                "voice" -> list.addView(bigButton(
                    (if (Messages.playingId == m.id) "⏹ " else "▶ ") + "$who · ${m.durationMs / 1000} 秒",
                    Ui.LEMON) {
                    if (Messages.playingId == m.id) Messages.stopPlaying() else Messages.play(this, m)
                }.apply { textSize = 16f })
                "photo", "video" -> {
                    list.addView(label(who + if (m.kind == "video") " 🎬" else "", 14f))
                    val image = ImageView(this).apply {
                        background = Ui.rounded(Ui.CLOUD, dp(12).toFloat())
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setOnClickListener {
                            Messages.markRead(this@ContactActivity, m)
                            startActivity(MediaViewerActivity.intent(this@ContactActivity, m.id, m.kind == "video"))
                        }
                    }
                    list.addView(image, LinearLayout.LayoutParams(dp(220), dp(160)))
                    Media.thumbnail(this, m.id, dp(220)) { bmp -> bmp?.let { image.setImageBitmap(it) } }
                }
                else -> {
                    list.addView(label("$who\n${m.text}", 18f))
                    Messages.markRead(this, m)
                }
            }
        }
    }

    private fun pick() {
        startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            .addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*", "video/*"))
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK || resultCode != RESULT_OK || data == null) return
        val uris: List<Uri> = data.clipData?.let { c -> (0 until c.itemCount).map { c.getItemAt(it).uri } }
            ?: listOfNotNull(data.data)
        if (uris.isEmpty()) return
        Media.send(this, id, uris, { status.text = it }) { ok, error ->
            status.text = error ?: "已傳送 $ok 個"
            reload()
        }
    }
}
