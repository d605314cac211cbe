/*
 * Sends raw text to Backend for polishing and returns its result.
 */
package com.dorravan.ime

suspend fun polishText(base: String, raw: String): String {
  return Backend.polish(base, raw)
}
