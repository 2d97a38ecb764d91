/*
 * Runs the SOS flow against the in-process relay through RelayTest, with the app acting as 爸爸 and
 * a Device acting as 媽媽. The app raises, locates and cancels its own alarm by holding the
 * home-screen button. It also receives 媽媽's alarm over the socket and acknowledges it, and push
 * messages wake it for an alarm and for an incoming call. Each test calls family() first, which
 * sets home, and sosButton reads home. Host.run and Host.until drive the main looper in real time
 * while the relay answers on other threads.
 */
package com.syraren.app

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import relay.Host

class SosTest : RelayTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))
    /**
     * Read again on every use, so each check sees the notifications posted at that moment.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications


    /**
     * The view pressed by the last ACTION_DOWN. Later events go to it without a new lookup,
     * because the button's text changes to a countdown while it is held.
     */
    private var held: View? = null

    private fun sosButton(action: Int) {
        if (action == MotionEvent.ACTION_DOWN) held = Host.find(home, "按住 3 秒求救")
        held!!.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
    }

    @Test fun raiseWithLocationThenCancel() {
        // The location permission and an enabled GPS provider let SosActivity look for a fix. No
        // fix exists until simulateLocation gives one further down.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = app.getSystemService(LocationManager::class.java)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val mom = family()

        // After 1500 ms of the 3 second hold, the countdown shows 2. Releasing then and waiting
        // past 3 seconds must send no sos.
        sosButton(MotionEvent.ACTION_DOWN)
        Host.run(1500)
        assertTrue(screen(home), "繼續按住… 2" in screen(home))
        sosButton(MotionEvent.ACTION_UP)
        Host.run(2500)
        assertTrue(mom.events.none { it.optString("t") == "sos" })

        // A full hold with no release: mom.next keeps the looper running until the sos event
        // arrives.
        sosButton(MotionEvent.ACTION_DOWN)
        val first = mom.next("sos").getString("id")
        // Raising the alarm starts SosActivity, which shows it is still looking for a location.
        val cancelled = started(SosActivity::class.java)
        assertTrue(Host.until { "正在找位置" in screen(cancelled) })
        click(cancelled, "我沒事了，取消求救")
        // Cancelling sends sos_end with the same id the relay broadcast with the sos.
        assertEquals(first, mom.next("sos_end").getString("id"))

        sosButton(MotionEvent.ACTION_DOWN)
        val id = mom.next("sos").getString("id")
        val sos = started(SosActivity::class.java)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 25.033964; longitude = 121.564468; accuracy = 12f
        }
        // The fix is given twice with looper time between. The relay merges lat, lng and acc into
        // the stored sos and broadcasts it again under the same id.
        shadowOf(lm).simulateLocation(fix)
        Host.run(100)
        shadowOf(lm).simulateLocation(fix)
        val located = mom.next("sos") { it.has("lat") }
        assertEquals(id, located.getString("id"))
        assertEquals(121.564468, located.getDouble("lng"), 1e-6)
        assertTrue(Host.until { "位置已送出" in screen(sos) })

        // Holding the button again while an alarm is raised must not start a second one. After 3.5
        // s, no sos with another id may reach 媽媽.
        sosButton(MotionEvent.ACTION_DOWN)
        Host.run(3500)
        assertTrue(mom.events.none { it.optString("t") == "sos" && it.getString("id") != id })

        // 媽媽's acknowledgement shows her name. Cancelling then reports 爸爸 as fromName and clears
        // Sos.mine.
        mom.send(JSONObject().put("t", "sos_ack").put("id", id))
        assertTrue(Host.until { "已知道：媽媽" in screen(sos) })
        click(sos, "我沒事了，取消求救")
        assertEquals("爸爸", mom.next("sos_end").getString("fromName"))
        assertEquals(null, Sos.mine)
    }

    /**
     * An sos from 媽媽 carrying a location makes the phone vibrate and posts a notification on
     * channel sos. That notification's full-screen intent opens SosActivity.
     */
    @Test fun receiveAndAcknowledge() {
        val mom = family()
        mom.send(JSONObject().put("t", "sos").put("id", "s1").put("lat", 25.0).put("lng", 121.5).put("acc", 20))
        assertTrue(Host.until { vibrator.isVibrating })
        val alarm = notifications.single { it.channelId == "sos" }
        val sos = Robolectric.buildActivity(SosActivity::class.java,
            shadowOf(alarm.fullScreenIntent).savedIntent).setup().get()
        assertTrue(screen(sos), "🆘 媽媽 需要幫忙！" in screen(sos))
        click(sos, "📍 看地圖")
        // The map link writes lat and lng with six decimals, so 25.0 becomes 25.000000.
        assertEquals("https://maps.google.com/?q=25.000000,121.500000",
            shadowOf(sos).nextStartedActivity.data.toString())

        // Acknowledging sends sos_ack with the app's name, shows that name on screen, stops the
        // vibration and removes the alarm notification.
        click(sos, "我知道了")
        assertEquals("爸爸", mom.next("sos_ack").getString("byName"))
        assertTrue(Host.until { "已知道：爸爸" in screen(sos) })
        assertFalse(vibrator.isVibrating)
        assertTrue(notifications.none { it.channelId == "sos" })

        // A push for the same id, already acknowledged, must not make the phone vibrate again.
        Sos.onPush(app, "sos", "s1", mom.id, "媽媽")
        assertFalse(vibrator.isVibrating)
        // sos_end closes the screen and leaves a notification saying 媽媽 is fine.
        mom.send(JSONObject().put("t", "sos_end").put("id", "s1"))
        assertTrue(Host.until { sos.isFinishing })
        assertTrue(notifications.any { it.extras.getString("android.title") == "✅ 媽媽 沒事了" })
    }

    /**
     * With the socket down, a push sos makes the phone vibrate and Hub reconnect, and a push
     * sos_end stops the vibration. A push for an incoming call sets CallSession to INCOMING and
     * starts RingService with the callId.
     */
    @Test fun pushWakesAlarmAndRing() {
        val mom = family()
        Hub.disconnect()
        assertTrue(Host.until { !Hub.connected })
        val push = Robolectric.buildService(PushService::class.java).create().get()
        push.onMessageReceived(RemoteMessage(mapOf("t" to "sos", "id" to "p1", "from" to mom.id, "fromName" to "媽媽")))
        assertTrue(vibrator.isVibrating)
        assertTrue(Host.until { Hub.connected })
        push.onMessageReceived(RemoteMessage(mapOf("t" to "sos_end", "id" to "p1", "fromName" to "媽媽")))
        assertFalse(vibrator.isVibrating)
        assertTrue(notifications.any { it.extras.getString("android.title") == "✅ 媽媽 沒事了" })

        push.onMessageReceived(RemoteMessage(mapOf("t" to "incoming", "callId" to "c1", "from" to mom.id, "fromName" to "媽媽")))
        assertEquals(CallSession.State.INCOMING, CallSession.state)
        val ring: Intent = shadowOf(app).nextStartedService
        assertEquals(RingService::class.java.name, ring.component!!.className)
        assertEquals("c1", ring.getStringExtra("callId"))
    }
}
