package com.syraren.app

import android.content.Context

/** The installed version, for the event log. */
object Updater {
    var versionName = ""
        private set

    fun start(context: Context) {
        versionName = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: ""
    }
}
