/*
 * Two IO calls run in sequence: the transcript from TranscribeTask goes to PolishTask. The
 * polished text, or the raw transcript when polishing returns blank, then goes down one branch
 * chosen by checking flags in a fixed priority. Only composePending is cleared on success;
 * sendAfterFill is not cleared here.
 */
package com.dorravan.ime

import android.widget.Button
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// 空格录音停录后的异步流水线: 识别(transcribe) → 润色(polish) → 按模式分发(帮写/填入/候选).
// 识别为空: 复位标志 + 关浮层 + 复位按钮文案 + voiceHint 提示; 请求异常: 同样复位, 错误写到拼音条.
// 模式来自 VoiceImeService 的成员标志(composePending/sendAfterFill/autoFillEnabled/voiceChoiceData).
internal class SpaceStreamErrorCoroutine(
    private val service: VoiceImeService,
    private val btn: Button,
    private val doneLabel: String,
    private val base: String,
    private val wav: ByteArray
) {
    suspend fun execute() { try {
                val raw = withContext(Dispatchers.IO) { TranscribeTask(base, wav).execute() }
                if (raw.isBlank()) {
                    service.spaceRecording = false
                    service.composePending = false
                    service.sendAfterFill = false
                    service.dismissSpaceBar(); btn.text = doneLabel; service.voiceHint("没录到/没听清，再按住空格说")
                    return
                }
                // 润色; 润色为空时退回原识别结果
                val fast = withContext(Dispatchers.IO) { PolishTask(base, raw).execute() }
                service.spaceRecording = false
                btn.text = doneLabel
                // E.g. if the raw text is "hello" and polish returns blank, the result is "hello";
                // a non-blank polish replaces it.
                val polished = if (fast.isNotBlank()) fast else raw
                // Order matters: composePending wins over sendAfterFill, which wins over
                // autoFillEnabled. If none is set and voiceChoiceData is null, nothing is filled.
                if (service.composePending) {
                    service.composePending = false
                    service.runCompose(polished)   // "说指令"长按空格:语音→指令→AI改写
                } else if (service.sendAfterFill) {
                    service.autoFillResult(polished)
                } else if (service.autoFillEnabled) {
                    service.autoFillResult(polished)
                } else if (service.voiceChoiceData != null) {   // 出选段卡片
                    // Passes the raw transcript and the polished text, or null when polishing came
                    // back blank.
                    service.showVoiceChoices(raw, fast.ifBlank { null })
                }
            } catch (e: Exception) {
                service.spaceRecording = false
                service.composePending = false
                service.sendAfterFill = false
                service.dismissSpaceBar(); btn.text = doneLabel
                service.pyLabel?.text = service.statusForError(e)
            }
    }
}
