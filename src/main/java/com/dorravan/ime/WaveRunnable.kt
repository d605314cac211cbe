/*
 * Animates the popup's wave bars from live audio level and reschedules itself until the popup is
 * gone.
 */
package com.dorravan.ime

import android.view.View
import android.widget.LinearLayout

// 按当前录音音量周期性调整波形条高度，每 120ms 刷新一次，面板关闭后停止。
class WaveRunnable(private val service: VoiceImeService, private val shape: FloatArray) : Runnable {
    override fun run() {
        if (service.spaceGesturePopup == null) return
        // Prefers the stream session's level, falls back to the recorder, and treats any exception
        // as silence.
        val amp = try { service.streamSession?.level() ?: (service.recorder?.maxAmplitude ?: 0) } catch (_: Exception) { 0 }
        // Scales amplitude into 0.06..1, so 8000 gives 0.5 and silence keeps a small bar.
        val level = (amp / 16000f).coerceIn(0.06f, 1f)
        service.waveBars.forEachIndexed { i, v: View ->
            val h = (service.dp(8) + service.dp(26) * level * shape[i]).toInt()
            val params = v.layoutParams as LinearLayout.LayoutParams
            params.height = h
            v.layoutParams = params
            v.requestLayout()
        }
        service.talkHandler.postDelayed(this, 120)
    }
}
