/*
 * Sends WAV bytes with base to Backend.transcribe and returns its text.
 */
package com.dorravan.ime

internal suspend fun transcribeWav(base: String, wav: ByteArray): String = Backend.transcribe(base, wav)
