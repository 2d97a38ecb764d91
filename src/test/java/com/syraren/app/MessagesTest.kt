package com.syraren.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.media.ExifInterface
import android.net.Uri
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.ImageView
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import relay.Host

class MessagesTest : RelayTest() {
    private val app get() = RuntimeEnvironment.getApplication()


    private fun upload(d: Device, path: String, bytes: ByteArray, type: String) = OkHttpClient().newCall(
        Request.Builder().url(relay.url + path).header("Authorization", "Bearer ${d.token}")
            .post(bytes.toRequestBody(type.toMediaType())).build()).execute().use { assertTrue(it.isSuccessful) }

    /** Opens the newest notification as the user's tap would. */
    private fun tapNotification(): Activity {
        val nm = app.getSystemService(NotificationManager::class.java)
        assertTrue(Host.until { shadowOf(nm).allNotifications.isNotEmpty() })
        val intent = shadowOf(shadowOf(nm).allNotifications.last().contentIntent).savedIntent
        return Robolectric.buildActivity(ContactActivity::class.java, intent).setup().get()
    }

    private fun hold(a: Activity, action: Int) =
        Host.find(a, "按住錄音").dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))

    @Test fun textRoundTripWithNotification() {
        val mom = family()
        mom.post("/text", JSONObject().put("from", mom.id).put("to", Prefs.id).put("text", "吃麵"))
        val chat = tapNotification()
        assertTrue(Host.until { "吃麵" in screen(chat) })
        assertTrue(Host.until { mom.messages().single { it.getString("text") == "吃麵" }.getBoolean("read") })

        Host.find(chat, "想說什麼？").text = "晚餐吃什麼"
        click(chat, "送出")
        assertEquals("晚餐吃什麼", mom.next("message").getString("text"))
        assertTrue(Host.until { "晚餐吃什麼" in screen(chat) })

        val all = contact(home, "全家")
        click(all, "💬 訊息")
        Host.find(all, "想說什麼？").text = "開飯了"
        click(all, "送出")
        assertTrue(mom.next("message").getBoolean("group"))
    }

    @Test fun voiceMessagesRecordSendAndPlay() {
        val mom = family()
        val chat = contact(home, "媽媽")
        click(chat, "🔊 語音")
        hold(chat, MotionEvent.ACTION_DOWN)
        hold(chat, MotionEvent.ACTION_UP)
        assertTrue(Host.until { "太短了，要按住說話喔" in screen(chat) })

        hold(chat, MotionEvent.ACTION_DOWN)
        // The shadow recorder writes nothing: the host's encoder output stands in.
        val file = Messages::class.java.getDeclaredField("recordFile").apply { isAccessible = true }.get(Messages) as File
        file.writeBytes(ByteArray(4000) { it.toByte() })
        Thread.sleep(1200)
        hold(chat, MotionEvent.ACTION_UP)
        assertEquals("voice", mom.next("message").getString("kind"))
        assertTrue(Host.until { "已送出" in screen(chat) })

        upload(mom, "/voice?to=${Prefs.id}&ms=2500", ByteArray(3000), "audio/mp4")
        val opened = tapNotification()
        assertTrue(Host.until { "媽媽" in screen(opened) && "2 秒" in screen(opened) })
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(2500, 0) }
        val am = app.getSystemService(AudioManager::class.java)
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        click(opened, "2 秒")
        assertTrue(Host.until { Messages.playingId != null })
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertTrue(Host.until(5000) { Messages.playingId == null })
        assertEquals(3, am.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test fun photoIsSentUprightAndViewed() {
        val mom = family()
        val chat = contact(home, "媽媽")
        click(chat, "💬 訊息")
        val photo = File(app.cacheDir, "picked.jpg")
        photo.outputStream().use { Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply { setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString()); saveAttributes() }
        click(chat, "📷 照片 / 影片")
        val pick = shadowOf(chat).nextStartedActivityForResult
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals("photo", mom.next("message").getString("kind"))
        assertTrue(Host.until { "已傳送 1 個" in screen(chat) })
        val sent = mom.messages().single { it.getString("kind") == "photo" }.getString("id")
        val upright = mom.get("/media/$sent").let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(listOf(200, 400), listOf(upright.width, upright.height))

        upload(mom, "/media?to=${Prefs.id}", photo.readBytes(), "image/jpeg")
        val opened = tapNotification()
        val thumb = { Host.find(opened, "媽媽 ·").let { label -> (label.parent as ViewGroup).let { it.getChildAt(it.indexOfChild(label) + 1) } } as ImageView }
        assertTrue(Host.until { thumb().drawable is BitmapDrawable })

        thumb().performClick()
        val viewer = started(MediaViewerActivity::class.java)
        assertTrue(Host.until { "兩指縮放 · 點兩下放大" in screen(viewer) })
        val broken = Robolectric.buildActivity(MediaViewerActivity::class.java,
            MediaViewerActivity.intent(app, "no-such-id", false)).setup().get()
        assertTrue(Host.until { "下載失敗，請返回再試一次" in screen(broken) })
    }
}
