package com.dorravan.ime

/**
 * Same call as transcribeWav; both delegate to Backend.transcribe with raw bytes.
 */
internal suspend fun transcribeAudio(base: String, audio: ByteArray): String = Backend.transcribe(base, audio)
