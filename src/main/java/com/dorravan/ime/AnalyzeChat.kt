/*
 * Turns a preset label into a question, has the backend analyze the chat on the IO dispatcher and
 * shows the answer.
 */
package com.dorravan.ime

import android.widget.Button
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun analyzeChat(
    q: String,
    result: TextView,
    copyBtn: Button,
    service: VoiceImeService,
    base: String,
    chat: String,
) {
    try {
        val question = when (q) {
            "总结" -> ""
            "他什么意思" -> "他真正想表达/关心的是什么?我该怎么接?"
            else -> "带着整段聊天的语境,帮我回一条(直接给话术)"
        }
        val ans = withContext(Dispatchers.IO) { analyzeChatCall(base, chat, question) }
        // Copy is enabled only on success; a failure leaves the button unchanged.
        result.text = ans
        copyBtn.isEnabled = true
    } catch (e: Exception) {
        result.text = "分析失败:" + service.statusForError(e)
    }
}
