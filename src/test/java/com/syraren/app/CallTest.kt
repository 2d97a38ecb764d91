package com.syraren.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.media.ToneGenerator
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator
import relay.Host

class CallTest : RelayTest() {
    override val callTimeoutMs = 3000L

    @Before fun voice() = Host.voice()

    private val speaker = Host.speaker()


    private fun hold(a: Activity, text: String, action: Int) {
        Host.find(a, text).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    }

    private fun callStats() = EventLog.recentLines().last { " call_stats " in it }

    @Test fun callOutIsAnsweredAndHungUp() {
        val mom = family()
        click(contact(home, "媽媽"), "📞 打電話給媽媽")
        val call = started(CallActivity::class.java)
        assertTrue("撥號中…" in screen(call))
        assertEquals(ToneGenerator.TONE_SUP_RINGTONE, ShadowToneGenerator.getPlayedTones().last().type())
        val id = mom.next("incoming").getString("callId")

        mom.send(JSONObject().put("t", "answer").put("callId", id))
        assertTrue(Host.until { "通話中" in screen(call) })
        assertTrue(Host.until { mom.frames.size > 5 })
        assertEquals(Hub.AUDIO_CALL, mom.frames.poll()!![0])
        speaker.clear()
        repeat(10) { mom.send(ByteArray(641).also { f -> f[0] = Hub.AUDIO_CALL; f[1] = 7 }) }
        assertTrue(Host.until { speaker.any { it.size == 640 && it[0] == 7.toByte() } })

        mom.send(JSONObject().put("t", "hangup").put("callId", id))
        assertTrue(Host.until { "通話結束" in screen(call) })
        assertTrue(callStats(), Regex("recv=(\\d+)").find(callStats())!!.groupValues[1].toInt() >= 10)
        assertTrue(Host.until { call.isFinishing })
    }

    @Test fun incomingCallRingsAndIsAnswered() {
        val mom = family()
        mom.send(JSONObject().put("t", "call").put("to", Prefs.id))
        assertTrue(Host.until { CallSession.state == CallSession.State.INCOMING })
        val ring = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(RingService::class.java.name, ring.component!!.className)
        Robolectric.buildService(RingService::class.java, ring).create().startCommand(0, 1)
        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        val shown = shadowOf(nm).allNotifications.single { it.channelId == "ring" }
        val opens: Intent = shadowOf(shown.fullScreenIntent).savedIntent
        val call = Robolectric.buildActivity(CallActivity::class.java, opens).setup().get()
        assertTrue("媽媽" in screen(call) && "來電中…" in screen(call))

        click(call, "📞 接聽")
        mom.next("call_active")
        assertTrue(Host.until { mom.frames.size > 5 })
        mom.send(ByteArray(641).also { it[0] = Hub.AUDIO_CALL })
        click(call, "掛斷")
        assertEquals("hangup", mom.next("call_end").getString("reason"))
        assertTrue(callStats(), "end=hangup" in callStats())
    }

    @Test fun unansweredCallsEndAsTheyShould() {
        val mom = family()
        val chat = contact(home, "媽媽")
        click(chat, "📞 打電話給媽媽")
        val id = mom.next("incoming").getString("callId")
        mom.send(JSONObject().put("t", "hangup").put("callId", id))
        assertTrue(Host.until { CallSession.endReason == "declined" })
        assertEquals(ToneGenerator.TONE_SUP_BUSY, ShadowToneGenerator.getPlayedTones().last().type())

        click(chat, "📞 打電話給媽媽")
        mom.next("incoming")
        assertTrue(Host.until(6000) { CallSession.endReason == "timeout" })

        mom.send(JSONObject().put("t", "call").put("to", Prefs.id))
        assertTrue(Host.until { CallSession.state == CallSession.State.INCOMING })
        val ring = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        Robolectric.buildService(RingService::class.java, ring).create().startCommand(0, 1)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RingService.GIVE_UP_MS))
        assertEquals(CallSession.State.IDLE, CallSession.state)
        assertEquals("missed", CallSession.endReason)

        mom.send(JSONObject().put("t", "hello").put("name", "媽媽"))
        Host.run(3500)
        relay.drop(mom.id)
        assertTrue(Host.until { "⚪ 離線" in screen(home) })
        click(chat, "📞 打電話給媽媽")
        assertTrue(Host.until { CallSession.endReason == "gone" })
    }

    @Test fun pushToTalkBothWays() {
        val mom = family()
        val chat = contact(home, "媽媽")
        click(chat, "🎙 對講")
        hold(chat, "按住說話", MotionEvent.ACTION_DOWN)
        assertEquals(Prefs.id, mom.next("ptt_start").getString("from"))
        assertTrue(Host.until { mom.frames.size > 5 })
        assertEquals(Hub.AUDIO_PTT, mom.frames.poll()!![0])
        hold(chat, "按住說話", MotionEvent.ACTION_UP)
        assertEquals(Prefs.id, mom.next("ptt_end").getString("from"))

        speaker.clear()
        mom.send(JSONObject().put("t", "ptt_start").put("to", Prefs.id))
        assertTrue(Host.until { "🔊 媽媽 正在說話" in screen(chat) })
        repeat(10) { mom.send(ByteArray(641).also { f -> f[0] = Hub.AUDIO_PTT; f[1] = 9 }) }
        assertTrue(Host.until { speaker.any { it[0] == 9.toByte() } })
        mom.send(JSONObject().put("t", "ptt_end"))
        assertTrue(Host.until { "正在說話" !in screen(chat) })
    }

    @Test fun callPlayerFinishedWhilePrefillingPlaysOutAndStops() {
        val player = PcmPlayer(voiceCall = true)
        repeat(2) { player.offer(ByteArray(641)) }
        player.start()
        player.finish()
        assertTrue(Host.until(2000) { player.idle })
    }
}
