/*
 * Suspends while Backend.ask handles raw text against base, returning a string.
 */
package com.dorravan.ime

internal suspend fun askBackend(base: String, raw: String): String = Backend.ask(base, raw)
