package com.syraren.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

/** Starts the app's singletons and creates the notification channels the code posts to. */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        Prefs.initDevice(this)
        Battery.start(this)
        Updater.start(this)
        EventLog.init(this)
        Hub.init(this)
        fun silent(id: String, name: String, importance: Int) =
            NotificationChannel(id, name, importance).apply { setSound(null, null) }
        getSystemService(NotificationManager::class.java).createNotificationChannels(listOf(
            NotificationChannel("voice", "家人的訊息", NotificationManager.IMPORTANCE_HIGH),
            silent("quiet", "安靜時段的訊息", NotificationManager.IMPORTANCE_LOW)
                .apply { enableVibration(false) },
            // The ring and the alarm play their own sound.
            silent("ring", "來電", NotificationManager.IMPORTANCE_HIGH),
            silent("sos", "緊急求救", NotificationManager.IMPORTANCE_HIGH).apply { setBypassDnd(true) },
            silent("hub", "保持連線", NotificationManager.IMPORTANCE_MIN),
        ))
        EventLog.add("app_start", Updater.versionName)
    }
}
