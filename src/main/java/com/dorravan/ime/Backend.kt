package com.dorravan.ime

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** 401: the login has expired. */
class AuthException(message: String?) : Exception(message)

/** 402: the quota is used up; wall is the server's paywall, shown by PaywallActivity. */
class QuotaException(message: String?, val wall: JSONObject?) : Exception(message)

/** 403: the feature is not open for this account. */
class ForbiddenException(message: String?) : Exception(message)

// 后端接口: {base}/<path>, Bearer 令牌; 阻塞调用, 调用方自己切线程.
object Backend {
    @Volatile private var token = ""
    private val client by lazy { OkHttpClient.Builder().readTimeout(60, TimeUnit.SECONDS).build() }
    private val JSON = "application/json; charset=utf-8".toMediaType()
    private val BYTES = "application/octet-stream".toMediaType()

    fun setToken(t: String) { token = t }

    private fun call(base: String, path: String, body: RequestBody?): JSONObject {
        val req = Request.Builder().url(base.trimEnd('/') + "/" + path)
            .header("Authorization", "Bearer $token")
        if (body != null) req.post(body)
        client.newCall(req.build()).execute().use { r ->
            val text = r.body?.string() ?: ""
            val json = try { JSONObject(text) } catch (e: JSONException) { null }
            val msg = json?.optString("msg")?.ifEmpty { null }
            when (r.code) {
                401 -> throw AuthException(msg)
                402 -> throw QuotaException(msg, json?.optJSONObject("wall"))
                403 -> throw ForbiddenException(msg)
            }
            if (!r.isSuccessful) throw IOException("HTTP ${r.code}")
            return json ?: throw IOException("bad reply from $path")
        }
    }

    private fun post(base: String, path: String, vararg kv: Pair<String, String>) =
        call(base, path, JSONObject(kv.toMap()).toString().toRequestBody(JSON))

    private fun strings(a: JSONArray?): List<String> = List(a?.length() ?: 0) { a!!.optString(it) }

    fun transcribe(base: String, audio: ByteArray): String =
        call(base, "transcribe", audio.toRequestBody(BYTES)).optString("text")

    fun polish(base: String, raw: String): String = post(base, "polish", "text" to raw).optString("text")

    fun compose(base: String, instruction: String): List<String> =
        strings(post(base, "compose", "instruction" to instruction).optJSONArray("items"))

    fun reply(base: String, peer: String, instr: String): JSONObject = post(base, "reply", "peer" to peer, "instr" to instr)

    fun chatAnalyze(base: String, chat: String, question: String): String =
        post(base, "chat/analyze", "chat" to chat, "question" to question).optString("answer")

    fun ask(base: String, raw: String): String = post(base, "ask", "text" to raw).optString("answer")

    fun translate(base: String, raw: String, lang: String): String =
        post(base, "translate", "text" to raw, "lang" to lang).optString("text")

    fun special(base: String, audio: ByteArray): JSONObject = call(base, "special", audio.toRequestBody(BYTES))

    fun quickReplies(base: String): List<String> = strings(call(base, "quick_replies", null).optJSONArray("items"))

    fun pinyinOf(base: String, word: String): String = post(base, "pinyin", "word" to word).optString("pinyin")

    fun payCreate(base: String, plan: String): JSONObject = post(base, "pay/create", "plan" to plan)

    fun payQuery(base: String, otn: String): JSONObject = post(base, "pay/query", "out_trade_no" to otn)

    fun plans(base: String): JSONObject = call(base, "plans", null)
}
