package com.syraren.app

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import org.json.JSONObject

/** This phone's battery, read from the sticky battery broadcast for hello. */
object Battery {
    private var app: Context? = null

    fun start(context: Context) { app = context.applicationContext }

    /** {"level": percent, "charging": bool}, or null while unknown. */
    fun json(): JSONObject? {
        val i = app?.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = i.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = i.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        if (level < 0 || scale <= 0) return null
        val status = i.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        return JSONObject().put("level", level * 100 / scale).put("charging",
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
    }
}
