/*
 * Defers one Backend.transcribe call for the base and the wav bytes.
 */
package com.dorravan.ime

internal class TranscribeTask(private val base: String, private val wav: ByteArray) {
    suspend fun execute() = Backend.transcribe(base, wav)
}
