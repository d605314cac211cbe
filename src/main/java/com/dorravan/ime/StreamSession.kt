/*
 * Streams 16 kHz mono PCM16 microphone audio over a WebSocket and relays the server's JSON
 * messages to a Listener. start resets per-session state, opens the mic and connects. A recorder
 * thread appends each 100 ms chunk to pcmBuf and, once onOpen has flushed that backlog and set
 * opened under the same lock, also sends the chunk live. finish stops capture, sends or defers
 * "FINAL" and arms a timeout that a "done" message, cancel or the next start disarms. sessionGen
 * lets a timeout that still fires tell that it belongs to an earlier session.
 */
package com.dorravan.ime

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * 流式 ASR 会话：按住录音 -> PCM16 写缓冲（每 100ms 上送）-> 实时识别，
 * 松开发 FINAL，等服务端 done（终稿 + 流式润色）。
 */
class StreamSession(
    private val baseUrl: String,
    private val token: String,
    private val polishEnabled: Boolean = true,
) {
    /**
     * Every callback is invoked inside main.post, so it runs on the main looper.
     */
    interface Listener {
        fun onPartial(text: String)
        fun onPolishPartial(text: String)
        fun onSttFinal(text: String)
        fun onDone(finalText: String, polished: String, reverted: Boolean)
        fun onError(msg: String)
        // FINAL 发出后服务器迟迟不回 done：给可读提示，默认按错误处理
        fun onFinalTimeout(msg: String) = onError(msg)
    }

    private var listener: Listener? = null
    private var rec: AudioRecord? = null
    private var ws: WebSocket? = null
    /**
     * Holds every byte recorded this session and doubles as the lock that orders the onOpen
     * backlog flush against live chunk sends.
     */
    private val pcmBuf = ByteArrayOutputStream()
    @Volatile private var recording = false
    @Volatile private var opened = false
    @Volatile private var wantFinal = false
    /**
     * Kept so the watchdog can still deliver the recognized text if "done" never arrives.
     */
    @Volatile private var sttFinalText: String? = null
    @Volatile private var doneReceived = false
    @Volatile private var finished = false
    // 会话世代：新会话 ++，旧会话的 watchdog 捕获到旧值 != 当前值即丢弃，防串场
    @Volatile private var sessionGen = 0
    private var finalWatchdog: Runnable? = null
    private val main = Handler(Looper.getMainLooper())

    companion object {
        // FINAL 后等服务端 done 的最长时间，到点给可读提示而非一直转圈
        private const val FINAL_TIMEOUT_MS = 25_000L
    }

    private fun wsUrl(): String {
        val host = baseUrl.substringAfter("://").substringBefore("/")
        return "wss://$host/stream/ws?token=$token&polish=${if (polishEnabled) 1 else 0}&platform=android"
    }

    fun start(l: Listener) {
        listener = l
        sessionGen++                 // 使上一会话仍在路上的 watchdog 全部失效
        doneReceived = false
        sttFinalText = null
        opened = false; wantFinal = false; finished = false   // 上一会话的状态不带进新会话
        synchronized(pcmBuf) { pcmBuf.reset() }               // 旧录音不重发、不进兜底 WAV
        cancelFinalWatchdog()        // 防上一会话 watchdog 在新会话时误判超时注入
        startMic()
        // A read timeout of 0 disables it, so long silences on the socket are not treated as
        // failures; the 20 s pings keep the connection checked.
        val client = OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .pingInterval(20, TimeUnit.SECONDS)
            .build()
        val req = Request.Builder().url(wsUrl()).build()
        ws = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // 先发连上前已录的缓冲，再发 FINAL（若此前已松开）；opened 在锁内置位，之后的块由录音线程单发
                synchronized(pcmBuf) {
                    if (pcmBuf.size() > 0) webSocket.send(ByteString.of(*pcmBuf.toByteArray()))
                    opened = true
                }
                // wantFinal is set by finish when the user released before the socket opened, so
                // FINAL goes out after the backlog.
                if (wantFinal) webSocket.send("FINAL")
            }
            override fun onMessage(webSocket: WebSocket, text: String) = handleMsg(text)
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                cancelFinalWatchdog()  // 连接已死，watchdog 不再注入
                if (!finished) main.post { listener?.onError(t.message ?: "连接失败") }
            }
            // Marks the session finished so a later onFailure is not reported as an error.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { finished = true }
        })
        client.dispatcher.executorService.shutdown()
    }

    private fun startMic() {
        val rate = 16000
        val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val src = MediaRecorder.AudioSource.VOICE_RECOGNITION
        val rec = try {
            // The buffer is at least rate bytes, i.e. 16000 bytes or 0.5 s of mono PCM16.
            AudioRecord(src, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                maxOf(min, rate))
        } catch (e: Exception) { main.post { listener?.onError("麦克风打开失败") }; return }
        this.rec = rec; recording = true
        try { rec.startRecording() } catch (e: Exception) { main.post { listener?.onError("录音启动失败") }; return }
        // 开麦即上送：每读满一块就写缓冲，已连上则同时发给服务端
        thread(name = "voqo-stream-mic") {
            // 1600 samples per read, 3200 bytes per chunk.
            val chunk = rate / 10 // 100ms
            val buf = ShortArray(chunk)
            while (recording) {
                val n = rec.read(buf, 0, chunk)
                if (n > 0) {
                    var peak = 0
                    // Peak absolute sample of the chunk, 0 to 32768, exposed through level().
                    for (i in 0 until n) peak = maxOf(peak, kotlin.math.abs(buf[i].toInt()))
                    lvl = peak
                    val b = ByteArray(n * 2)
                    // Little-endian split: sample -2 (0xFFFE) becomes bytes 0xFE then 0xFF.
                    for (i in 0 until n) { val s = buf[i].toInt(); b[2*i] = (s and 0xff).toByte(); b[2*i+1] = (s shr 8 and 0xff).toByte() }
                    synchronized(pcmBuf) {
                        try { pcmBuf.write(b) } catch (_: Exception) {}
                        // Sending inside the lock keeps a live chunk from going out before or in
                        // the middle of the onOpen flush.
                        if (opened) { try { ws?.send(ByteString.of(*b)) } catch (_: Exception) {} }
                    }
                }
            }
        }
    }

    @Volatile private var lvl = 0
    fun level(): Int = lvl
    fun bufferedWav(): ByteArray? {
        val pcm = pcmBuf.toByteArray()
        // 16000 * 2 / 4 = 8000 bytes, a quarter second; shorter recordings return null.
        if (pcm.size < 16000 * 2 / 4) return null  // <0.25s
        val out = ByteArrayOutputStream()
        fun le32(i: Int) { out.write(i and 0xff); out.write(i shr 8 and 0xff); out.write(i shr 16 and 0xff); out.write(i shr 24 and 0xff) }
        fun le16(i: Int) { out.write(i and 0xff); out.write(i shr 8 and 0xff) }
        // Standard 44-byte header, so the RIFF size field is 36 plus the data length.
        out.write("RIFF".toByteArray()); le32(36 + pcm.size); out.write("WAVE".toByteArray())
        // PCM format 1, one channel, 16000 Hz, byte rate 32000, block align 2, 16 bits per sample.
        out.write("fmt ".toByteArray()); le32(16); le16(1); le16(1); le32(16000); le32(16000 * 2); le16(2); le16(16)
        out.write("data".toByteArray()); le32(pcm.size); out.write(pcm)
        return out.toByteArray()
    }

    fun finish() {
        recording = false
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        rec = null
        // Before the socket opens, FINAL is only flagged and onOpen sends it after the buffered
        // audio.
        if (opened) { try { ws?.send("FINAL") } catch (_: Exception) {} } else { wantFinal = true }
        armFinalWatchdog()  // FINAL 已发出（或待发）：开始等服务器 done，超时给可读提示
    }

    // FINAL 已发出后等服务器 done；FINAL_TIMEOUT_MS 内没来就认定挂死，给可读提示不让用户无限等。
    // 已收到 done（doneReceived）则 watchdog 自身 no-op；cancel()/下一会话 start() 失效世代 gen 也免串场。
    private fun armFinalWatchdog() {
        cancelFinalWatchdog()
        // Captured so the runnable can tell whether a later start or cancel has moved on to
        // another session.
        val gen = sessionGen
        val it = Runnable {
            if (doneReceived || gen != sessionGen) return@Runnable
            // Marks the session finished so the failure caused by the close below does not raise a
            // second error.
            finished = true
            // 超时前已见 stt_final：把识别结果注入，别丢掉用户说的
            val stt = sttFinalText
            // Falls back to the recognized text with an empty polished string and reverted set to
            // true.
            if (!stt.isNullOrBlank()) main.post { listener?.onDone(stt, "", true) }
            else main.post { listener?.onFinalTimeout("服务器没响应，请再按住说一遍") }
            try { ws?.close(1000, null) } catch (_: Exception) {}
        }
        finalWatchdog = it
        main.postDelayed(it, FINAL_TIMEOUT_MS)
    }
    private fun cancelFinalWatchdog() { finalWatchdog?.let { main.removeCallbacks(it) }; finalWatchdog = null }

    /**
     * Nulling the listener turns callbacks already posted to the main looper into no-ops.
     */
    fun cancel() {
        recording = false; finished = true
        sessionGen++; cancelFinalWatchdog()  // 失效挂起 watchdog，防它在 cancel 后再注入/提示串场
        try { rec?.stop() } catch (_: Exception) {}
        try { rec?.release() } catch (_: Exception) {}
        rec = null
        try { ws?.close(1000, null) } catch (_: Exception) {}
        ws = null; listener = null
    }

    private fun handleMsg(text: String) {
        // Non-JSON frames are dropped, and message types not listed below are ignored.
        val m = try { JSONObject(text) } catch (e: Exception) { return }
        when (m.optString("type")) {
            "partial" -> { val t = m.optString("text"); main.post { listener?.onPartial(t) } }
            "stt_final" -> { val t = m.optString("text"); sttFinalText = t; main.post { listener?.onSttFinal(t) } }
            "polish_partial" -> { val t = m.optString("text"); main.post { listener?.onPolishPartial(t) } }
            "done" -> {
                doneReceived = true   // 正常终稿，已到，取消挂死 watchdog
                cancelFinalWatchdog()
                finished = true
                // Missing fields become "" and false rather than failing.
                val f = m.optString("final"); val p = m.optString("polished"); val r = m.optBoolean("reverted")
                main.post { listener?.onDone(f, p, r) }
            }
        }
    }
}
