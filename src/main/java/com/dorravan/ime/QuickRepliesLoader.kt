/*
 * Defers one Backend.quickReplies call for base and returns its strings.
 */
package com.dorravan.ime

internal class QuickRepliesLoader(private val base: String) {
    suspend fun execute(): List<String> = Backend.quickReplies(base)
}
