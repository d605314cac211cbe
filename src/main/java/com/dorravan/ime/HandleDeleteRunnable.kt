package com.dorravan.ime

/**
 * Reposts itself after each step, so it keeps running until removed from delHandler.
 */
class HandleDeleteRunnable(
    private val step: () -> Unit,
    private val service: VoiceImeService,
) : Runnable {
    override fun run() {
        step()
        service.delHandler.postDelayed(this, 80) // repeat the step every 80 ms
    }
}
