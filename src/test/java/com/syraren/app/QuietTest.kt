/*
 * Checks Quiet, a switchable span given in minutes of the day and optionally limited to days of
 * the week. The first test checks which Calendar moments it covers, including a span that passes
 * midnight. The second checks that it survives a JSON round trip and that it can be built from a
 * school schedule.
 */
package com.syraren.app

import java.util.Calendar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class QuietTest {
    /**
     * Only the day of week, hour and minute are set. The seconds and the week come from the
     * current time, and none of the spans checked here depend on them.
     */
    private fun at(day: Int, hour: Int, minute: Int = 0): Calendar = Calendar.getInstance().apply {
        set(Calendar.DAY_OF_WEEK, day); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
    }

    @Test fun spanPassingMidnightBelongsToTheDayItStarts() {
        val night = Quiet(true, 22 * 60, 7 * 60)
        assertTrue(night.isOn(at(Calendar.MONDAY, 23)))
        assertTrue(night.isOn(at(Calendar.MONDAY, 6, 59)))
        // The end minute is excluded: 7 * 60 is 07:00, so 06:59 is still quiet and 07:00 is not.
        assertFalse(night.isOn(at(Calendar.MONDAY, 7)))
        assertFalse(night.isOn(at(Calendar.MONDAY, 12)))
        assertFalse(night.copy(on = false).isOn(at(Calendar.MONDAY, 23)))

        // Limited to Friday, the 22:00 to 07:00 span covers Friday night up to Saturday 07:00.
        // Friday 01:00 falls in Thursday's span and Saturday 23:00 falls in Saturday's, so both
        // are off.
        val friday = night.copy(days = setOf(Calendar.FRIDAY))
        assertTrue(friday.isOn(at(Calendar.SATURDAY, 1)))
        assertFalse(friday.isOn(at(Calendar.FRIDAY, 1)))
        assertFalse(friday.isOn(at(Calendar.SATURDAY, 23)))
        val sunday = Quiet(true, 8 * 60, 12 * 60, setOf(Calendar.SUNDAY))
        assertTrue(sunday.isOn(at(Calendar.SUNDAY, 9)))
        assertFalse(sunday.isOn(at(Calendar.MONDAY, 9)))
    }

    @Test fun jsonAndSchoolSchedules() {
        // Days 2 and 3 are Calendar.MONDAY and Calendar.TUESDAY. The round trip goes through a
        // string, so toJson must give plain JSON values that parse back to an equal Quiet.
        val q = Quiet(true, 21 * 60 + 30, 6 * 60, setOf(2, 3))
        assertEquals(q, Quiet.fromJson(JSONObject(q.toJson().toString())))
        assertNull(Quiet.fromJson(null))
        // 0 to 1439 covers every minute of the day. With no on key, the school schedule comes out
        // switched on.
        assertTrue(Quiet.fromSchool(JSONObject().put("start", 0).put("end", 1439)).on)
        assertFalse(Quiet.fromSchool(JSONObject().put("on", false)).on)
    }
}
