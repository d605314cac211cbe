/*
 * Sends the audio bytes to Backend and returns its transcribed text.
 */
package com.dorravan.ime

suspend fun transcribeAudio(base: String, audio: ByteArray): String {
  return Backend.transcribe(base, audio)
}
