/*
 * Keeps the in-memory list of devices asking to join, fed by push events and drained when the user
 * answers. Each change replaces the whole list. post sends the request on a new thread and hands
 * the result back on the main thread.
 */
package com.syraren.app

import android.os.Handler
import android.os.Looper
import kotlin.concurrent.thread
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 新裝置要加入家庭的申請名單。
 *
 * 由推播事件經 onEvent 維護：join_request 加入一筆，join_done 移除同一 ticket。
 */
object JoinRequests {

    data class Pending(val ticket: String, val device: String, val at: Long)

    @Volatile
    var list: List<Pending> = emptyList()
        private set

    private val main = Handler(Looper.getMainLooper())

    fun onEvent(msg: JSONObject) {
        when (msg.optString("t")) {
            "join_request" -> {
                val ticket = msg.optString("ticket")
                // A repeated join_request for a ticket already listed is ignored, so it is never
                // added twice.
                if (list.none { it.ticket == ticket }) {
                    list = list + Pending(ticket, msg.optString("device"), msg.optLong("at"))
                }
            }
            "join_done" -> {
                val ticket = msg.optString("ticket")
                list = list.filter { it.ticket != ticket }
            }
        }
    }

    /** 先從本地名單移除該筆，再把同意或拒絕送回伺服器。 */
    fun answer(ticket: String, ok: Boolean, done: (Boolean) -> Unit) {
        // The entry is removed locally before the network result is known. A failed post does not
        // put it back.
        list = list.filter { it.ticket != ticket }
        val body = JSONObject().put("ticket", ticket).put("ok", ok)
        post("/join/answer", body, done)
    }

    fun post(path: String, body: JSONObject, done: (Boolean) -> Unit) {
        thread {
            // A non-success reply gives false, and so does any exception such as a network
            // failure.
            val ok = try {
                Hub.http.newCall(Request.Builder().url(Hub.HTTP + path)
                    .post(body.toString().toRequestBody("application/json".toMediaType()))
                    .build()).execute().use { it.isSuccessful }
            } catch (_: Exception) { false }
            // done always runs on the main thread, so the caller may touch views.
            main.post { done(ok) }
        }
    }
}
