/*
 * Makes the same single Backend.quickReplies call as QuickRepliesLoader and returns its strings.
 */
package com.dorravan.ime

internal class QuickRepliesPopupLoader(private val base: String) {
    suspend fun execute(): List<String> = Backend.quickReplies(base)
}
