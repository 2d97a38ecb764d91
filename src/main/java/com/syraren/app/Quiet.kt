package com.syraren.app

import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

/**
 * Quiet hours: from [start] to [end], in minutes of the day. A span whose end is not after its
 * start passes midnight (22:00–07:00). [days] are Calendar weekdays (1 = Sunday) on which the
 * span starts; null means every day.
 */
data class Quiet(
    val on: Boolean = false,
    val start: Int = 22 * 60,
    val end: Int = 7 * 60,
    val days: Set<Int>? = null,
) {
    /** True when on and [now] falls inside the span. */
    fun isOn(now: Calendar = Calendar.getInstance()): Boolean {
        if (!on) return false
        val minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE)
        val today = now.get(Calendar.DAY_OF_WEEK)
        // After midnight, a span that passes midnight began on the day before.
        val yesterday = (today + 5) % 7 + 1
        return when {
            start < end -> minute in start until end && startsOn(today)
            minute >= start -> startsOn(today)
            minute < end -> startsOn(yesterday)
            else -> false
        }
    }

    private fun startsOn(day: Int) = days == null || day in days

    fun toJson(): JSONObject = JSONObject().put("on", on).put("start", start).put("end", end)
        .apply { days?.let { put("days", JSONArray(it.sorted())) } }

    companion object {
        fun fromJson(o: JSONObject?): Quiet? = o?.let {
            Quiet(it.optBoolean("on"), it.optInt("start", 22 * 60), it.optInt("end", 7 * 60), days(it))
        }

        /** A school schedule: the same keys, on unless it says "on": false. */
        fun fromSchool(o: JSONObject) =
            Quiet(o.optBoolean("on", true), o.optInt("start", 8 * 60), o.optInt("end", 16 * 60), days(o))

        private fun days(o: JSONObject): Set<Int>? =
            o.optJSONArray("days")?.let { a -> (0 until a.length()).map { a.getInt(it) }.toSet() }
    }
}
