/*
 * Passes raw text, target lang and base straight to Backend.translate.
 */
package com.dorravan.ime

internal suspend fun translateText(base: String, raw: String, lang: String): String = Backend.translate(base, raw, lang)
