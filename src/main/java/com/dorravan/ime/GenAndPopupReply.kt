/*
 * Fetches a reply for the peer text as Backend's JSON object.
 */
package com.dorravan.ime

import org.json.JSONObject

suspend fun genAndPopupReply(base: String, peer: String): JSONObject {
    return Backend.reply(base, peer, "")
}
