package com.syraren.app

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/** One current location fix for an SOS. */
object Here {
    fun allowed(ctx: Context) = listOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION).any {
        ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
    }

    /** [done] runs once on the main thread: the first fix, or null after [timeoutMs]. */
    @SuppressLint("MissingPermission")
    fun find(ctx: Context, timeoutMs: Long, done: (Location?) -> Unit) {
        val lm = ctx.getSystemService(LocationManager::class.java)
        val main = Handler(Looper.getMainLooper())
        var over = false
        lateinit var listener: LocationListener
        lateinit var timeout: Runnable
        fun finish(loc: Location?) {
            if (over) return
            over = true
            main.removeCallbacks(timeout)
            lm.removeUpdates(listener)
            done(loc)
        }
        listener = LocationListener { finish(it) }
        timeout = Runnable { finish(null) }
        val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { runCatching { lm.isProviderEnabled(it) }.getOrDefault(false) }
        providers.forEach { lm.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper()) }
        // With no provider on there is nothing to wait for.
        main.postDelayed(timeout, if (providers.isEmpty()) 0 else timeoutMs)
    }
}
