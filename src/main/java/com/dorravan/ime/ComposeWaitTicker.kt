/*
 * Steps the waiting label through zero to three ellipses, reposting itself on the service's
 * handler every 350 ms.
 */
package com.dorravan.ime

// "AI 正在写…" 的省略号动画: 350ms 走一帧.
class ComposeWaitTicker(
    private val service: VoiceImeService
) : Runnable {
    private var n = 0

    override fun run() {
        n = (n + 1) % 4
        service.composeWaitTv?.text = "✨ AI 正在写" + "…".repeat(n)
        service.delHandler.postDelayed(this, 350)
    }
}
