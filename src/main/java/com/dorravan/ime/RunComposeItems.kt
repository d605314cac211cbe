package com.dorravan.ime

/** Replies to the clipboard text when there is any, otherwise composes from the instruction.
 *  Returns the texts to commit. */
suspend fun runComposeItems(clip: String, service: VoiceImeService, base: String, instruction: String): List<String> {
    // Whitespace-only clipboard text counts as empty and goes to compose.
    return if (clip.isNotBlank()) {
        val reply = Backend.reply(base, clip, instruction)
        // getString throws JSONException when "replies" is absent. The exception propagates to the
        // caller.
        service.splitToCandidates(reply.getString("replies")).map { it.commit }
    } else {
        Backend.compose(base, instruction)
    }
}
