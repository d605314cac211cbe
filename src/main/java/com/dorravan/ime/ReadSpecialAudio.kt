/*
 * Loads the entire file into one byte array in a single read.
 */
package com.dorravan.ime

import java.io.File

internal suspend fun readSpecialAudio(f: File): ByteArray = f.readBytes()
