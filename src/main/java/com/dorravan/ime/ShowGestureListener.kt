/*
 * Turns taps on a candidate card into actions. Without requireDoubleTap, a single tap fills the
 * candidate and a double tap sends at once. With it, single taps do nothing and a double tap
 * fills. Each handler returns true, so the gesture is consumed either way.
 */
package com.dorravan.ime

import android.view.GestureDetector
import android.view.MotionEvent

class ShowGestureListener(
    private val requireDoubleTap: Boolean,
    private val service: VoiceImeService,
    private val candidate: VoiceImeService.Candidate
) : GestureDetector.SimpleOnGestureListener() {
                override fun onSingleTapUp(e: MotionEvent): Boolean {
                    // 单击=填入(不发): 想先看看/改两句再发, 不用担心误触发送.
                    if (requireDoubleTap) return true   // 需双击时单击不做事
                    service.commit(candidate.commit, candidate.stripTail)
                    service.statusBig("已填入 ✓ · 下次双击卡片=直接发送")
                    return true
                }
                override fun onDoubleTap(e: MotionEvent): Boolean {
                    if (requireDoubleTap) {
                        // 需双击: 双击=填入
                        service.commit(candidate.commit, candidate.stripTail)
                        service.statusBig("已填入 ✓ · 你点发送")
                        // buzz(30L, 90) gives filling its own vibration, separate from the
                        // buzzSend used on the send path.
                        service.buzz(30L, 90)
                    } else {
                        service.sendNow()           // 双击=立即发送
                        service.buzzSend()          // 发送专属确认,与"已填入"区分
                        service.statusBig("已发送 ✓")
                    }
                    return true
                }
}
