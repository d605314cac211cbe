package com.dorravan.ime

import java.io.File

/**
 * Reads the whole file into memory, blocking the caller's thread.
 */
internal suspend fun readAudioBytes(f: File): ByteArray = f.readBytes()
