package com.dorravan.ime

/**
 * Forwards base and raw to Backend.polish; the result is returned untouched.
 */
internal suspend fun polishText(base: String, raw: String): String = Backend.polish(base, raw)
