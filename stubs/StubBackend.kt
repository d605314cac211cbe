// Stand-in for the app's own backend (https://assistant.example/app by default), which can't be had here.
// It speaks the protocol of Backend.kt and StreamSession over HTTPS and WSS on 127.0.0.1, with a
// self-signed certificate, on okhttp's MockWebServer. No speech recognizer or language model can be
// had either: the recognizer and the AI texts below are plain stand-ins computed from each request.
// Pinyin comes from pinyin4j, the payment QR code from zxing; no payment is ever taken: an order
// stays unpaid until a test's own call of markPaid.
package stubs

import com.google.zxing.BarcodeFormat
import com.google.zxing.client.j2se.MatrixToImageWriter
import com.google.zxing.qrcode.QRCodeWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.Base64
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import net.sourceforge.pinyin4j.PinyinHelper
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

const val STUB_PORT = 18443
const val TRUST_PASSWORD = "changeit"

class StubBackend(private val token: String, @Volatile var freeQuota: Int) {
    val certificate: HeldCertificate = HeldCertificate.Builder().commonName("127.0.0.1")
        .addSubjectAlternativeName("127.0.0.1").addSubjectAlternativeName("localhost").build()
    private val server = MockWebServer()
    private val orders = ConcurrentHashMap<String, Boolean>()
    private val polishedLog = ArrayDeque<String>()
    @Volatile var aiCalls = 0
    @Volatile var paid = false
    @Volatile var lastOrder: String? = null
    val payQueries = AtomicInteger()
    /** Paths answered 403, as for an account without that feature (set by a test). */
    @Volatile var closed: Set<String> = emptySet()
    /** When set (by a test), the stream sends stt_final but never done, as a hung server would. */
    @Volatile var stallDone = false

    val baseUrl get() = "https://127.0.0.1:${server.port}"

    fun start(port: Int = 0): StubBackend {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    /** A PKCS12 trust store holding this server's certificate, for the app's JVM to trust. */
    fun writeTrustStore(file: File) {
        val ks = KeyStore.getInstance("PKCS12")
        ks.load(null, null)
        ks.setCertificateEntry("stub", certificate.certificate)
        file.outputStream().use { ks.store(it, TRUST_PASSWORD.toCharArray()) }
    }

    /** A test's own call: the payment of this order has arrived, which lifts the token's quota. */
    fun markPaid(otn: String) {
        if (orders.replace(otn, true) != null) paid = true
    }

    private fun reply(code: Int, body: JSONObject) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString())

    private fun answer(req: RecordedRequest): MockResponse {
        val url = req.requestUrl!!
        val path = url.encodedPath.trimStart('/')
        if (req.getHeader("Authorization") != "Bearer $token" && url.queryParameter("token") != token)
            return reply(401, JSONObject().put("msg", "登录失效"))
        if (path in closed) return reply(403, JSONObject().put("msg", "暂未开通"))
        if (path in AI_PATHS) synchronized(this) {
            if (!paid && aiCalls >= freeQuota)
                return reply(402, JSONObject().put("msg", "今日免费额度已用完").put("wall", wall()))
            aiCalls++
        }
        val body = req.body.readByteArray()
        val p = try { JSONObject(String(body)) } catch (e: Exception) { JSONObject() }
        val out = JSONObject()
        when (path) {
            "stream/ws" -> return MockResponse().withWebSocketUpgrade(StreamListener(url.queryParameter("polish") == "1"))
            "transcribe" -> out.put("text", recognize(body))
            "special" -> out.put("text", recognize(body)).put("bytes", body.size)
            "polish" -> out.put("text", polish(p.optString("text")).also { remember(it) })
            "compose" -> {
                val t = polish(p.optString("instruction"))
                out.put("items", JSONArray(if (t.isEmpty()) emptyList() else listOf(t, "好的，$t", "麻烦你了：$t")))
            }
            "reply" -> {
                val peer = polish(p.optString("peer")); val instr = polish(p.optString("instr"))
                out.put("replies", listOf("收到「$peer」", instr.ifEmpty { "好的" }, "明白，回头细说")
                    .mapIndexed { i, s -> "${i + 1}. $s" }.joinToString("\n"))
            }
            "chat/analyze" -> {
                val lines = p.optString("chat").lines().filter { it.isNotBlank() }
                val q = p.optString("question")
                out.put("answer", if (q.isEmpty()) "共 ${lines.size} 句，最后一句：${lines.lastOrNull() ?: ""}"
                                  else "就「${lines.lastOrNull() ?: ""}」而言：$q")
            }
            "ask" -> p.optString("text").let { out.put("answer", "「$it」共 ${it.length} 个字") }
            "translate" -> out.put("text", "[${p.optString("lang")}] ${p.optString("text")}")
            "quick_replies" -> out.put("items", JSONArray(synchronized(polishedLog) { polishedLog.toList() }))
            "pinyin" -> out.put("pinyin", pinyin(p.optString("word")))
            "pay/create" -> {
                val plan = p.optString("plan")
                if (PLANS.none { it.plan == plan }) return reply(200, out.put("msg", "没有这个套餐：$plan"))
                val otn = "T" + UUID.randomUUID().toString().replace("-", "").take(20)
                orders[otn] = false; lastOrder = otn
                out.put("qr", qrPng(otn)).put("out_trade_no", otn)
            }
            "pay/query" -> {
                payQueries.incrementAndGet()
                out.put("status", if (orders[p.optString("out_trade_no")] == true) "paid" else "unpaid")
            }
            "plans" -> return reply(200, wall())
            else -> return reply(404, JSONObject().put("msg", "no route: $path"))
        }
        return reply(200, out)
    }

    private fun wall() = JSONObject().put("title", "开通会员").put("suggest_plan", "vip_month")
        .put("msg", "免费的 $freeQuota 次已用了 $aiCalls 次")
        .put("plans", JSONArray(PLANS.map {
            JSONObject().put("plan", it.plan).put("label", it.label).put("price", it.price).put("anchor", it.anchor).put("days", it.days)
        }))

    private fun remember(polished: String) = synchronized(polishedLog) {
        if (polished.isNotEmpty()) { polishedLog.addFirst(polished); while (polishedLog.size > 5) polishedLog.removeLast() }
    }

    private inner class StreamListener(private val polishOn: Boolean) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            pcm.write(bytes.toByteArray())
            webSocket.send(JSONObject().put("type", "partial").put("text", recognize(pcm.toByteArray())).toString())
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            if (text != "FINAL") return
            val stt = recognize(pcm.toByteArray())
            webSocket.send(JSONObject().put("type", "stt_final").put("text", stt).toString())
            if (stallDone) return
            val polished = if (polishOn) polish(stt) else ""
            if (polishOn) {
                webSocket.send(JSONObject().put("type", "polish_partial").put("text", polished.take(polished.length / 2)).toString())
                remember(polished)
            }
            webSocket.send(JSONObject().put("type", "done").put("final", stt).put("polished", polished)
                .put("reverted", false).toString())
        }
    }

    companion object {
        private val AI_PATHS = setOf("transcribe", "special", "stream/ws", "polish", "compose", "reply", "chat/analyze", "ask", "translate")
        private val PLANS = listOf(Plan("vip_month", "月卡", 19.9, 30.0, 30), Plan("vip_year", "年卡", 168.0, 360.0, 365))
        private val FILLERS = Regex("嗯|呃|那个")

        /** Stand-in recognizer: PCM16 mono 16 kHz (a WAV header is skipped); quiet audio gives "". */
        fun recognize(audio: ByteArray): String {
            val from = if (audio.size >= 44 && String(audio, 0, 4) == "RIFF") 44 else 0
            val samples = (audio.size - from) / 2
            var peak = 0
            for (i in 0 until samples) {
                val s = (audio[from + 2 * i].toInt() and 0xff) or (audio[from + 2 * i + 1].toInt() shl 8)
                peak = maxOf(peak, kotlin.math.abs(s.toShort().toInt()))
            }
            if (peak < 1000) return ""
            return String.format(Locale.ROOT, "嗯 这段话说了%.1f秒", samples / 16000.0)
        }

        /** Stand-in polish: drops filler words, folds spaces, ends the sentence. */
        fun polish(raw: String): String {
            val t = FILLERS.replace(raw, "").replace(Regex("\\s+"), " ").trim()
            return if (t.isEmpty() || t.last() in "。.！!？?") t else "$t。"
        }

        fun pinyin(word: String): String {
            val fmt = HanyuPinyinOutputFormat().apply {
                toneType = HanyuPinyinToneType.WITHOUT_TONE
                caseType = HanyuPinyinCaseType.LOWERCASE
                vCharType = HanyuPinyinVCharType.WITH_V
            }
            return word.map { c -> PinyinHelper.toHanyuPinyinStringArray(c, fmt)?.firstOrNull() ?: c.toString() }
                .joinToString(" ")
        }

        private fun qrPng(text: String): String {
            val out = ByteArrayOutputStream()
            MatrixToImageWriter.writeToStream(QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240), "PNG", out)
            return Base64.getEncoder().encodeToString(out.toByteArray())
        }
    }

    private class Plan(val plan: String, val label: String, val price: Double, val anchor: Double, val days: Int)
}

/** Starts the stand-in on 127.0.0.1:18443: arguments token (default dev-token) and free quota (default 20). */
fun main(args: Array<String>) {
    val token = args.getOrElse(0) { "dev-token" }
    val quota = args.getOrNull(1)?.toInt() ?: 20
    val stub = StubBackend(token, quota).start(STUB_PORT)
    File("target").mkdirs()
    File("target/stub-cert.pem").writeText(stub.certificate.certificatePem())
    stub.writeTrustStore(File("target/stub-trust.p12"))
    println("stand-in backend at ${stub.baseUrl}, token $token, free quota $quota")
    println("certificate: target/stub-cert.pem, trust store: target/stub-trust.p12 (password $TRUST_PASSWORD)")
    Thread.currentThread().join()
}
