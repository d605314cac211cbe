/*
 * Shares one stub backend across all tests: the first login starts it lazily and makes the whole
 * JVM trust it through the javax.net.ssl properties. Each login resets the stub's per-test
 * switches. waitFor pumps the Robolectric main looper while background threads finish, and tone
 * builds loud test audio.
 */
package com.dorravan.ime

import android.content.Context
import android.os.Looper
import java.io.File
import org.robolectric.Shadows.shadowOf
import stubs.StubBackend
import stubs.TRUST_PASSWORD

/** The stand-in backend of stubs/, started once, and trusted the way the README tells the app's JVM. */
object TestBackend {
    const val TOKEN = "test-token"

    val stub: StubBackend by lazy {
        // 1000 is the free quota, not a port, and start() with no port takes any free one. The
        // javax.net.ssl properties below only work if they are set before the JVM builds its
        // default SSL context, so they go here, ahead of any request.
        val s = StubBackend(TOKEN, 1000).start()
        val f = File("target/stub-trust.p12")
        s.writeTrustStore(f)
        System.setProperty("javax.net.ssl.trustStore", f.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        s
    }

    /** Logs ctx in to the stub with a fresh quota and every path open. */
    fun login(ctx: Context, quota: Int = 1000): StubBackend = stub.apply {
        // The single stub outlives each test, so every switch a test may change is reset here.
        freeQuota = quota; aiCalls = 0; paid = false; closed = emptySet(); stallDone = false
        Config.setBaseUrl(ctx, baseUrl); Config.setToken(ctx, TOKEN); Backend.setToken(TOKEN)
    }

    /** Runs the main looper's due tasks until cond holds, while the app's own threads work. */
    fun waitFor(timeoutMs: Long = 15000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** PCM16 mono 16 kHz of a loud tone. */
    fun tone(samples: Int) = ByteArray(samples * 2).also {
        for (i in 0 until samples) {
            // The tone peaks at 8000, far above the 1000 peak the stub's recognizer needs; the low
            // byte comes first, as PCM16 little-endian.
            val s = (8000 * kotlin.math.sin(i / 8.0)).toInt()
            it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte()
        }
    }
}
