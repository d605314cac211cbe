package com.dorravan.ime

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the recording, transcribes it and reports the raw text; a blank result goes to
 * [onEmpty]. The raw text is then polished and both are passed to [onPolished].
 */
suspend fun recognizeAndPresent(
    f: File,
    base: String,
    service: VoiceImeService,
    onOriginal: (String) -> Unit,
    onPolished: (String, String) -> Unit,
    onEmpty: () -> Unit,
    onError: (Exception) -> Unit) {
    try {
        val bytes = withContext(Dispatchers.IO) { readAudioBytes(f) }
        val text = withContext(Dispatchers.IO) { transcribeAudio(base, bytes) }
        // A blank transcript skips polishing and the toast.
        if (text.isBlank()) { onEmpty(); return }
        // The raw text is reported before polishing, so a polish failure reaches onError after
        // onOriginal has already run.
        onOriginal(text)
        val polished = withContext(Dispatchers.IO) { polishText(base, text) }
        onPolished(text, polished)
        // Reached only when both backend calls succeed.
        service.softToast()
    } catch (e: Exception) {
        onError(e)
    }
}
