/*
 * Fakes speech-to-text progress on a 0–1000 bar, updating every 50 ms and never showing more than
 * 95%.
 */
package com.dorravan.ime

import android.os.SystemClock

class SttProgressTicker(
    private val start: Long,
    private val est: Long,
    private val service: VoiceImeService
) : Runnable {
    override fun run() {
        val e = SystemClock.elapsedRealtime() - start
        val p = if (e < est) e.toDouble() / est * 0.85   // 前 85% 按估算时长顺滑走
                else 0.85 + 0.10 * (1 - kotlin.math.exp(-(e - est).toDouble() / 2000))   // 超估算后渐近 95%
        // E.g. est 4000 and elapsed 6000 give 0.85 + 0.10 × 0.632 ≈ 0.913, so progress is 913; the
        // cap keeps it at or under 950.
        service.capBar?.progress = (p.coerceAtMost(0.95) * 1000).toInt()
        service.capHandler.postDelayed(this, 50)
    }
}
