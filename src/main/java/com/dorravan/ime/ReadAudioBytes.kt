/*
 * Reads the whole file into memory; recognizeAndPresent calls it on IO.
 */
package com.dorravan.ime

import java.io.File

suspend fun readAudioBytes(f: File): ByteArray {
  return f.readBytes()
}
