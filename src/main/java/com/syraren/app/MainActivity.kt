package com.syraren.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.text.InputType
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import com.syraren.app.ContactActivity.Companion.onHold
import com.syraren.app.Ui.bigButton
import com.syraren.app.Ui.column
import com.syraren.app.Ui.dp
import com.syraren.app.Ui.label
import com.syraren.app.Ui.setScreen

/** The launcher: join or create a family, who this phone is, the family's home and settings. */
class MainActivity : Activity() {

    val handler = Handler(Looper.getMainLooper())
    /** The countdown of a held SOS button, null when the button is not held. */
    var holdingSos: SosTick? = null

    private enum class Page { HOME, WHO, SETTINGS }
    private var page = Page.HOME
    private var invite: String? = null
    private var grid: TileGrid? = null
    private var redraw = false
    private lateinit var status: TextView

    private val listener: (JSONObject) -> Unit = { msg ->
        when (msg.optString("t")) {
            "members", "join_request", "join_done", "settings" -> if (page == Page.HOME) show()
            "unauthorized" -> { page = Page.HOME; show() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Hub.addListener(listener)
        val wanted = listOfNotNull(Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_FINE_LOCATION,
            if (Build.VERSION.SDK_INT >= 33) Manifest.permission.POST_NOTIFICATIONS else null)
            .filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), 1)
    }

    override fun onResume() {
        super.onResume()
        if (Hub.joined) {
            Hub.connect()
            if (Prefs.keepConnected) HubService.start(this)
        }
        show()
    }

    override fun onDestroy() {
        Hub.removeListener(listener)
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /** Draws the page the phone is on now. */
    fun show() {
        // Redrawing would drop a tile being dragged; it is drawn once the tile settles.
        if (grid?.busy == true) { redraw = true; return }
        grid = null
        status = label("", 16f)
        val root = when {
            !Hub.joined -> setup()
            Prefs.name.isEmpty() || page == Page.WHO -> who()
            page == Page.SETTINGS -> settings()
            else -> home()
        }
        setScreen(ScrollView(this).apply { addView(root) })
    }

    private fun field(hint: String, value: String = "") = EditText(this).apply {
        this.hint = hint; setText(value); textSize = 20f
    }

    private fun setup(): LinearLayout {
        val server = field("伺服器地址", Prefs.server).apply { inputType = InputType.TYPE_TEXT_VARIATION_URI }
        val code = field("邀請碼").apply { inputType = InputType.TYPE_CLASS_NUMBER }
        val name = field("你的稱呼，例如 爸爸")
        return column(
            label("🏠 家人", 30f), server,
            label("加入家人的家庭", 18f), code,
            bigButton("加入", Ui.MINT) {
                Prefs.server = server.text.toString().trim()
                status.text = "加入中…"
                Hub.join(code.text.toString().trim()) { ok, message, pending ->
                    when {
                        ok -> show()
                        pending != null -> { status.text = "已送出，等家人同意…"; waitFor(pending) }
                        else -> status.text = message
                    }
                }
            },
            label("或是建立一個新的家庭", 18f), name,
            bigButton("建立新家庭", Ui.SKY) {
                Prefs.server = server.text.toString().trim()
                status.text = "建立中…"
                Hub.createFamily(name.text.toString().trim()) { newCode, error ->
                    if (newCode != null) { invite = newCode; show() } else status.text = error
                }
            },
            status,
        )
    }

    /** Asks every few seconds whether the family approved this phone. */
    private fun waitFor(ticket: String) {
        handler.postDelayed({
            Hub.joinStatus(ticket) { ok, error ->
                when {
                    ok -> show()
                    error != null -> status.text = "沒有加入：$error"
                    else -> waitFor(ticket)
                }
            }
        }, 3000)
    }

    private fun who(): LinearLayout {
        var avatar = Prefs.avatar
        val name = field("或自己輸入稱呼", Prefs.name)
        val chosen = label(avatar.ifEmpty { "🙂" }, 48f)
        val roles = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        Ui.AVATAR_ROLE.entries.chunked(3).forEach { row ->
            roles.addView(LinearLayout(this).apply {
                row.forEach { (role, face) ->
                    addView(bigButton("$face $role", Ui.PEACH) {
                        name.setText(role); avatar = face; chosen.text = face
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            })
        }
        val faces = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        Ui.AVATAR_CHOICES.chunked(6).forEach { row ->
            faces.addView(LinearLayout(this).apply {
                row.forEach { face ->
                    addView(label(face, 30f).apply {
                        setPadding(0, dp(6), 0, dp(6))
                        setOnClickListener { avatar = face; chosen.text = face }
                    }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                }
            })
        }
        return column(
            label("這支手機是誰的？", 24f), roles, name, chosen, faces,
            bigButton("好了", Ui.MINT) {
                val typed = name.text.toString().trim()
                if (typed.isEmpty()) { status.text = "請選一個稱呼"; return@bigButton }
                Prefs.name = typed
                Prefs.avatar = avatar.ifEmpty { Ui.AVATAR_ROLE[typed] ?: "" }
                Hub.sendHello()
                page = Page.HOME
                show()
            },
            status,
        )
    }

    private fun home(): LinearLayout {
        val root = column(label("${Ui.avatar(Prefs.name)} ${Prefs.name}", 24f))
        invite?.let { root.addView(label("家庭邀請碼：$it\n請家人在加入時輸入", 20f)) }
        for (req in JoinRequests.list) {
            root.addView(label("📱 ${req.device} 想加入家庭", 18f))
            root.addView(LinearLayout(this).apply {
                addView(bigButton("同意", Ui.MINT) { JoinRequests.answer(req.ticket, true) { show() } },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                addView(bigButton("拒絕", Ui.CLOUD) { JoinRequests.answer(req.ticket, false) { show() } },
                    LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            })
        }
        val tiles = TileGrid(this, 2, dp(150), dp(12)) { order -> Prefs.memberOrder = order }
        tiles.onDropped = { if (redraw) { redraw = false; show() } }
        Hub.members.filter { it.id != Prefs.id }
            .sortedWith(OrderedFamilyComparator(Prefs.memberOrder))
            .forEach { m -> tiles.addTile(tile(m, tiles)) }
        grid = tiles
        root.addView(tiles)
        root.addView(bigButton("📢 全家", Ui.LAVENDER) {
            startActivity(ContactActivity.intent(this, "*", "全家"))
        })
        if (Sos.mine != null || Sos.alert != null) {
            root.addView(bigButton("🆘 查看求救", Ui.STRAWBERRY) {
                startActivity(Intent(this, SosActivity::class.java))
            })
        }
        val sos = bigButton(SOS_TEXT, Ui.STRAWBERRY)
        sos.onHold({ v ->
            holdingSos = SosTick(Ref.IntRef().apply { element = 3 }, this, v, sos,
                getSystemService(Vibrator::class.java)).also { handler.post(it) }
        }) {
            // Let go before the countdown ended: nothing is sent.
            holdingSos?.let { handler.removeCallbacks(it); holdingSos = null; sos.text = SOS_TEXT }
        }
        root.addView(sos)
        root.addView(bigButton("⚙️ 設定", Ui.CLOUD) { page = Page.SETTINGS; show() })
        root.addView(status)
        return root
    }

    private fun tile(m: Member, tiles: TileGrid) = column(
        label(Ui.avatar(m.name), 44f),
        label(m.name, 20f),
        label((if (m.online) "🟢 在線" else "⚪ 離線") +
            (if (m.battery >= 0) " 🔋${m.battery}%" + (if (m.charging) "⚡" else "") else ""), 13f),
    ).apply {
        tag = m.id
        background = Ui.rounded(if (m.online) Ui.CREAM else Ui.CLOUD, dp(18).toFloat())
        setOnClickListener { startActivity(ContactActivity.intent(this@MainActivity, m.id, m.name)) }
        setOnLongClickListener { tiles.startDrag(it); true }
    }

    /** Called by SosTick when the button was held to the end. */
    fun startSos() {
        if (Sos.mine == null) Sos.start(this)
        startActivity(Intent(this, SosActivity::class.java))
        show()
    }

    private fun settings(): LinearLayout {
        val quiet = Prefs.quiet
        fun hhmm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
        fun minutes(s: String) = s.split(':').let { (it[0].trim().toInt() * 60 + it.getOrElse(1) { "0" }.trim().toInt()) % 1440 }
        val quietOn = Switch(this).apply { text = "安靜時段"; isChecked = quiet.on; textSize = 20f }
        val from = field("開始 22:00", hhmm(quiet.start))
        val to = field("結束 07:00", hhmm(quiet.end))
        val approve = Switch(this).apply {
            text = "新裝置加入要經過同意"; isChecked = Prefs.approveJoin; textSize = 20f
            setOnCheckedChangeListener { s, on ->
                JoinRequests.post("/family/settings", JSONObject().put("approve", on)) { ok ->
                    if (ok) Prefs.approveJoin = on
                    else { s.isChecked = !on; status.text = "失敗了，請確認網路後再試" }
                }
            }
        }
        val keep = Switch(this).apply {
            text = "一直保持連線"; isChecked = Prefs.keepConnected; textSize = 20f
            setOnCheckedChangeListener { _, on ->
                Prefs.keepConnected = on
                if (on) HubService.start(this@MainActivity) else if (!CallSession.busy) HubService.stop(this@MainActivity)
            }
        }
        return column(
            label("⚙️ 設定", 26f), quietOn, from, to,
            bigButton("儲存安靜時段", Ui.MINT) {
                try {
                    Hub.setQuiet(quiet.copy(on = quietOn.isChecked, start = minutes(from.text.toString()),
                        end = minutes(to.text.toString())))
                    status.text = "已儲存"
                } catch (e: RuntimeException) { status.text = "時間請寫成 22:00" }
            },
            approve, keep,
            bigButton("這支手機是誰", Ui.PEACH) { page = Page.WHO; show() },
            bigButton("離開這個家庭", Ui.CLOUD) {
                Hub.leaveFamily { ok -> if (ok) { page = Page.HOME; show() } else status.text = "失敗了，請確認網路後再試" }
            },
            bigButton("刪除整個家庭", Ui.STRAWBERRY) {
                Hub.deleteFamily { ok, error ->
                    if (ok) { page = Page.HOME; show() } else status.text = error.ifEmpty { "失敗了，請確認網路後再試" }
                }
            },
            bigButton("返回", Ui.SKY) { page = Page.HOME; show() },
            status,
            label("最近的紀錄", 16f),
            label(EventLog.recentLines().takeLast(30).joinToString("\n"), 11f).apply { gravity = Gravity.START },
        )
    }

    private companion object {
        const val SOS_TEXT = "🆘 按住 3 秒求救"
    }
}
