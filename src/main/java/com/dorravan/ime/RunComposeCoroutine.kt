/*
 * Sends the spoken instruction for a rewrite on the IO dispatcher, then shows up to three
 * non-blank result cards. On an empty result or any exception, it shows a hint and fills the
 * instruction as spoken. A responded flag lets only the first outcome act. A gen check against
 * service.composeGen drops results from an older compose request.
 */
package com.dorravan.ime

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ─────────── 长按空格→"说指令"：语音→改写, 结果以卡片展示 ───────────
// 任何失败(含额度耗尽) → 降级为"按原话填入".
internal class RunComposeCoroutine(
    private val service: VoiceImeService,
    private val gen: Int,
    private val instruction: String,
    private val clip: String,
    private val base: String
) {
    /**
     * Set before any UI work, so any later success or failure path returns early.
     */
    private var responded = false

            suspend fun execute() { try {
                val items = withContext(Dispatchers.IO) {
                    runComposeItems(clip, service, base, instruction)
                }.filter { it.isNotBlank() }.take(3)   // 最多 3 张卡片
                if (responded) return   // 已经响应过, 后到的结果丢弃
                responded = true
                service.dismissComposeWaiting()
                // The waiting indicator is dismissed even for a stale generation; only the result
                // handling is skipped.
                if (gen != service.composeGen) return
                service.pyLabel?.text = service.pinyinBuf
                if (items.isEmpty()) {
                    // 兜底: 没有可用结果时按原话填入
                    service.voiceHint("AI 没写出来 · 已按原话填入")
                    service.autoFillResult(instruction)
                } else {
                    service.showResultCard(items)
                }
            } catch (e: Exception) {
                if (responded) return
                responded = true
                service.dismissComposeWaiting()
                if (gen != service.composeGen) return
                val msg = when (e) {
                    is AuthException -> "登录失效，去「设置」重登 · 已按原话填入"
                    is QuotaException -> (e.message ?: "额度用完") + " · 已按原话填入"
                    is ForbiddenException -> (e.message ?: "帮写暂未开通") + " · 已按原话填入"
                    else -> "网络不太好，帮写失败 · 已按原话填入"
                }
                service.voiceHint(msg)
                service.autoFillResult(instruction)   // 无论哪种失败，按原话填入仍然有效，不丢字
            }
            }
}
