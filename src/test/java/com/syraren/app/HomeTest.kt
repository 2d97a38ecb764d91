package com.syraren.app

import android.app.Activity
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.MotionEvent
import android.view.View
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.Host

class HomeTest : RelayTest() {

    private fun family(a: Activity, vararg names: String): List<Device> {
        val code = createInApp(a)
        return names.map { Device(it).apply { join(code); connect() } }
            .also { d -> assertTrue(Host.until { d.all { it.name in screen(a) } }) }
    }

    @Test fun tilesFollowMembersAndKeepTheDraggedOrder() {
        val a = main().get()
        val (mom, kid) = family(a, "媽媽", "小孩")
        Host.run(200)
        val names = { Host.texts(a).filter { it == "媽媽" || it == "小孩" } }
        assertEquals(listOf("媽媽", "小孩"), names())

        val kidTile = Host.find(a, "小孩").parent as View
        val grid = kidTile.parent as TileGrid
        fun touch(action: Int, v: View) = grid.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(),
            action, v.left + v.width / 2f, v.top + v.height / 2f, 0))
        val momTile = Host.find(a, "媽媽").parent as View
        val dropped = mutableListOf<View?>()
        val given = grid.onDropped
        grid.onDropped = { dropped += it; given?.invoke(it) }
        touch(MotionEvent.ACTION_DOWN, kidTile)
        Host.run(800)
        assertTrue(grid.dragging === kidTile)
        touch(MotionEvent.ACTION_MOVE, momTile)
        touch(MotionEvent.ACTION_MOVE, momTile)
        touch(MotionEvent.ACTION_UP, momTile)
        assertEquals(listOf(kid.id, mom.id), Prefs.memberOrder)
        Host.run(300)
        assertEquals(listOf(kidTile), dropped)

        val again = main().get()
        Host.run(100)
        assertEquals(listOf("小孩", "媽媽"), Host.texts(again).filter { it == "媽媽" || it == "小孩" })
        (Host.find(again, "媽媽").parent as View).performClick()
        val open = shadowOf(again).nextStartedActivity
        assertEquals(mom.id, open.getStringExtra("id"))
        click(again, "📢 全家")
        assertEquals("*", shadowOf(again).nextStartedActivity.getStringExtra("id"))

        mom.send(JSONObject().put("t", "hello").put("name", "阿嬤"))
        assertTrue(Host.until { "阿嬤" in screen(again) })
    }

    @Test fun reconnectsAndDeliversWhatWasSentWhileDown() {
        val a = main().get()
        val (mom) = family(a, "媽媽")
        relay.drop(Prefs.id)
        assertTrue(Host.until { !Hub.connected })
        Hub.setQuiet(Quiet(true, 0, 1439))
        val seen = mom.next("members") { entry(it)?.optJSONObject("quiet")?.optBoolean("on") == true }
        assertTrue(entry(seen)!!.getBoolean("online"))
        assertTrue(Hub.connected)
        assertTrue(Host.until { relay.events.any { it.getString("type") == "ws_open" } })
    }

    @Test fun refusedTokenGoesBackToJoin() {
        val mom = Device("媽媽")
        val code = mom.create()
        val a = main().get()
        Host.find(a, "邀請碼").text = code
        click(a, "加入")
        assertTrue(Host.until { Hub.connected })
        mom.post("/family/delete")
        assertTrue(Host.until { "建立新家庭" in screen(a) })
        assertFalse(Hub.joined)
    }

    @Test fun quietHoursReachTheFamilyAndQuietNotifications() {
        val a = main().get()
        val (mom) = family(a, "媽媽")
        click(a, "設定")
        click(a, "安靜時段")
        Host.find(a, "22:00").text = "0:00"
        Host.find(a, "07:00").text = "23:59"
        click(a, "儲存安靜時段")
        val quiet = entry(mom.next("members") { entry(it)?.optJSONObject("quiet")?.optBoolean("on") == true })!!
            .getJSONObject("quiet")
        assertEquals(listOf(0, 1439), listOf(quiet.getInt("start"), quiet.getInt("end")))

        mom.post("/text", JSONObject().put("from", mom.id).put("to", Prefs.id).put("text", "睡了嗎"))
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        assertTrue(Host.until { shadowOf(nm).allNotifications.isNotEmpty() })
        assertEquals("quiet", shadowOf(nm).allNotifications[0].channelId)
    }

    @Test fun serverAnnouncedAddressIsFollowed() {
        createInApp(main().get())
        val moved = relay.url.replace("127.0.0.1", "localhost")
        relay.publicUrl = moved
        relay.drop(Prefs.id)
        assertTrue(Host.until { Prefs.server == moved && Hub.connected })
    }

    @Test fun serviceStaysOnlyWhileKeptConnected() {
        val a = main().get()
        createInApp(a)
        val service = Robolectric.buildService(HubService::class.java).create().startCommand(0, 1).get()
        val idle = { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HubService.IDLE_MS + 120_000)) }
        assertTrue(Prefs.keepConnected)   // Robolectric's narrow screen is a watch's
        idle()
        assertFalse(shadowOf(service).isStoppedBySelf)

        click(a, "設定")
        click(a, "一直保持連線")
        assertFalse(Prefs.keepConnected)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(Host.until { !Hub.connected })
    }
}
