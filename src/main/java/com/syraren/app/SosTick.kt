/*
 * Runs once per second while the SOS button is held, and starts SOS when the count runs out.
 */
package com.syraren.app

import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref

/** 按住求救鍵的倒數：每秒更新文字並震動一下，數到 0 才真正發出求救。 */
class SosTick(
    private val left: Ref.IntRef,
    private val activity: MainActivity,
    private val v: View,
    private val button: TextView,
    private val vibrator: Vibrator?,
) : Runnable {
    override fun run() {
        // At zero it clears holdingSos, unpresses the view and starts SOS without posting itself
        // again, which ends the loop.
        if (left.element == 0) {
            activity.holdingSos = null
            v.isPressed = false
            activity.startSos()
            return
        }
        button.text = "\ud83c\udd98 繼續按住… ${left.element}"
        vibrator?.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE))
        // The count is shown before it is lowered. Starting at 3, it shows 3, 2 and 1, then fires
        // on the fourth run.
        left.element--
        activity.handler.postDelayed(this, 1000)
    }
}
