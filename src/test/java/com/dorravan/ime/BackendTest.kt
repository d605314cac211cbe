package com.dorravan.ime

import java.io.File
import java.io.IOException
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BackendTest {
    private val ctx = RuntimeEnvironment.getApplication()

    @Test
    fun errorStatusesBecomeTheirExceptions() {
        val stub = TestBackend.login(ctx, quota = 0)
        val wall = assertThrows(QuotaException::class.java) { Backend.polish(stub.baseUrl, "你好") }.wall!!
        assertEquals("vip_month", wall.getString("suggest_plan"))
        assertEquals(2, wall.getJSONArray("plans").length())

        stub.closed = setOf("pinyin")
        assertEquals("暂未开通", assertThrows(ForbiddenException::class.java) { Backend.pinyinOf(stub.baseUrl, "我") }.message)
        assertThrows(IOException::class.java) { Backend.plans(stub.baseUrl + "/missing") }

        Backend.setToken("expired")
        assertThrows(AuthException::class.java) { Backend.plans(stub.baseUrl) }
    }

    @Test
    fun callsOfferedToCallersReachTheBackend() = runBlocking {
        val base = TestBackend.login(ctx).baseUrl
        assertEquals("「在忙吗」共 3 个字", askBackend(base, "在忙吗"))
        assertEquals("[英语] 你好", translateText(base, "你好", "英语"))
        assertEquals("1. 收到「在吗？」\n2. 好的\n3. 明白，回头细说", genAndPopupReply(base, "在吗？").getString("replies"))
        assertEquals("2. 说我在开会。", replyBackend(base, "在吗？", "说我在开会").getString("replies").lines()[1])

        val f = File.createTempFile("special", ".pcm").apply { writeBytes(TestBackend.tone(16000)) }
        assertEquals("嗯 这段话说了1.0秒", processSpecial(base, readSpecialAudio(f)).getString("text"))
        assertEquals("嗯 这段话说了1.0秒", transcribeWav(base, f.readBytes()))
        assertEquals("", transcribeWav(base, ByteArray(32000)))

        assertEquals("今天开会。", polishText(base, "嗯 今天开会 呃"))
        assertEquals("今天开会。", QuickRepliesLoader(base).execute().first())
        assertEquals("今天开会。", QuickRepliesPopupLoader(base).execute().first())
    }
}
