/*
 * Hands audio bytes and base to Backend.special, returning its JSON result.
 */
package com.dorravan.ime

import org.json.JSONObject

internal suspend fun processSpecial(base: String, audio: ByteArray): JSONObject = Backend.special(base, audio)
