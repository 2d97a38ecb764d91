package com.syraren.app

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Rings for an incoming call: ringtone, vibration and a full-screen notification that opens
 * CallActivity. Unanswered after [GIVE_UP_MS] the call is ended locally as missed.
 */
class RingService : Service() {

    companion object {
        const val GIVE_UP_MS = 45_000L

        fun start(ctx: Context, fromName: String, callId: String) {
            ctx.startForegroundService(Intent(ctx, RingService::class.java)
                .putExtra("fromName", fromName).putExtra("callId", callId))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, RingService::class.java)) }
    }

    private val handler = Handler(Looper.getMainLooper())
    private val giveUp = Runnable { CallSession.incomingGone(); stopSelf() }
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val fromName = intent?.getStringExtra("fromName").orEmpty()
        val open = PendingIntent.getActivity(this, 0, CallActivity.intent(this),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val n = Notification.Builder(this, "ring")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setContentTitle("$fromName 打電話來")
            .setContentText("點一下接聽")
            .setCategory(Notification.CATEGORY_CALL)
            .setFullScreenIntent(open, true)
            .setContentIntent(open)
            .setOngoing(true)
            .build()
        startForeground(2, n)
        if (ringtone == null) {
            ringtone = runCatching {
                RingtoneManager.getRingtone(this, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                    ?.apply {
                        audioAttributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
                        play()
                    }
            }.getOrNull()
            vibrator = getSystemService(Vibrator::class.java)?.also {
                it.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 800), 0))
            }
        }
        handler.removeCallbacks(giveUp)
        handler.postDelayed(giveUp, GIVE_UP_MS)
        EventLog.add("ring", fromName)
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(giveUp)
        runCatching { ringtone?.stop() }
        vibrator?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }
}
