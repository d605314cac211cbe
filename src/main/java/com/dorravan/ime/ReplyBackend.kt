/*
 * Passes peer text and instruction with base to Backend.reply, returning JSON.
 */
package com.dorravan.ime

import org.json.JSONObject

internal suspend fun replyBackend(base: String, peer: String, instr: String): JSONObject = Backend.reply(base, peer, instr)
