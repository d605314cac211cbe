/*
 * Defers a single Backend.polish call for the given base and raw text.
 */
package com.dorravan.ime

internal class PolishTask(private val base: String, private val raw: String) {
    suspend fun execute() = Backend.polish(base, raw)
}
