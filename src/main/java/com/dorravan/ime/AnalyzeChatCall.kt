/*
 * Suspending pass-through that hands chat analysis straight to Backend.
 */
package com.dorravan.ime

suspend fun analyzeChatCall(base: String, chat: String, question: String): String {
    return Backend.chatAnalyze(base, chat, question)
}
