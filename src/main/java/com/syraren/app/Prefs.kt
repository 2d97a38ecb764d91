/*
 * Stores the app's settings in one private SharedPreferences file, with each property reading and
 * writing its own key and saving through apply(). init() must run before any property is used,
 * because sp is lateinit; on first launch it also stores a random UUID as id. Some defaults are
 * worked out at read time: quickMode depends on isKid, isKid falls back to the name, and
 * keepConnected uses the flag set by initDevice(). memberOrder is saved as one comma-joined
 * string, and quiet is saved as JSON text.
 */
package com.syraren.app

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.util.UUID

object Prefs {
    private lateinit var sp: SharedPreferences
    const val DEFAULT_SERVER = "https://relay.example"

    // 小方屏(典型手表, width<360dp) 默认保持连接；用户开关存 sp 后覆盖本默认。
    private var isWatch = false
    fun init(c: Context) {
        sp = c.getSharedPreferences("syraren", Context.MODE_PRIVATE)
        // 首次启动生成一个随机 user id
        if (sp.getString("id", null) == null) {
            // A new id is written only when none is stored, so later init() calls keep the same
            // id.
            sp.edit().putString("id", UUID.randomUUID().toString()).apply()
        }
    }

    var id: String
        get() = sp.getString("id", "")!!
        set(v) = sp.edit().putString("id", v).apply()
    var name: String          // 显示昵称
        get() = sp.getString("name", "")!!
        set(v) = sp.edit().putString("name", v).apply()
    var fcmToken: String
        get() = sp.getString("fcm", "")!!
        set(v) = sp.edit().putString("fcm", v).apply()
    var token: String         // 服务器签发的 token
        get() = sp.getString("token", "")!!
        set(v) = sp.edit().putString("token", v).apply()
    // 快捷喊话条样式：关 / 窄条 / 大按钮
    // 小孩默认窄条；大人默认关
    const val QUICK_OFF = 0; const val QUICK_STRIP = 1; const val QUICK_BIG = 2
    var quickMode: Int
        get() = sp.getInt("quickMode", if (isKid) QUICK_STRIP else QUICK_OFF)
        set(v) = sp.edit().putInt("quickMode", v).apply()
    // 成员排布顺序
    var memberOrder: List<String>
        get() = sp.getString("memberOrder", "")!!.split(',').filter { it.isNotEmpty() }
        set(v) = sp.edit().putString("memberOrder", v.joinToString(",")).apply()
    // 来电/通知的"安静时段"
    var quiet: Quiet
        get() = Quiet.fromJson(sp.getString("quiet", null)?.let { JSONObject(it) }) ?: Quiet()
        set(v) = sp.edit().putString("quiet", v.toJson().toString()).apply()
    // 本机头像
    var avatar: String
        get() = sp.getString("avatar", "")!!
        set(v) = sp.edit().putString("avatar", v).apply()
    // 没存过时按名字是不是儿童称谓判
    // 常见儿童称谓 → 小孩模式
    val CHILD_ROLES = setOf("小孩", "哥哥", "姊姊", "弟弟", "妹妹")
    /**
     * A saved value always wins. Without one, a name such as 弟弟 makes this true, and quickMode
     * then defaults to QUICK_STRIP.
     */
    var isKid: Boolean
        get() = if (sp.contains("kid")) sp.getBoolean("kid", false) else name in CHILD_ROLES
        set(v) = sp.edit().putBoolean("kid", v).apply()
    // 首页瓷砖大小
    const val TILES_BIG = 0; const val TILES_MEDIUM = 1; const val TILES_LIST = 2
    var tileSize: Int
        get() = sp.getInt("tileSize", TILES_BIG)
        set(v) = sp.edit().putInt("tileSize", v).apply()
    // 自定义快捷短语；null=默认
    var quickCustom: String?
        get() = sp.getString("quickCustom", null)
        set(v) = sp.edit().putString("quickCustom", v).apply()
    // 是否手动批准入组（默认否）
    var approveJoin: Boolean
        get() = sp.getBoolean("approveJoin", false)
        set(v) = sp.edit().putBoolean("approveJoin", v).apply()
    // 上次打开小组页的时刻（本地）
    var groupSeen: Long
        get() = sp.getLong("groupSeen", 0L)
        set(v) = sp.edit().putLong("groupSeen", v).apply()
    // 「我已知晓」本地已读集
    var sosAcked: Set<String>
        get() = sp.getStringSet("sosAcked", emptySet())!!.toSet()
        set(v) = sp.edit().putStringSet("sosAcked", v).apply()

    fun initDevice(c: Context) {
        // A width under 360 dp counts as a watch, so keepConnected defaults to true until the user
        // saves a value.
        isWatch = c.resources.configuration.screenWidthDp < 360
    }

    var server: String         // 服务器地址，末尾不带 '/'
        get() = sp.getString("server", null) ?: DEFAULT_SERVER
        set(v) = sp.edit().putString("server", v.trimEnd('/')).apply()
    /**
     * 是否保持 WebSocket 常驻连接；默认仅小方屏（手表）开启，用户设置存 sp 后覆盖默认。
     */
    var keepConnected: Boolean
        get() = sp.getBoolean("keepConnected", isWatch)
        set(v) = sp.edit().putBoolean("keepConnected", v).apply()
}
