package com.dorravan.ime

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ConfigAndUserDictTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val default = "https://assistant.example/app"

    @Test
    fun baseUrlFallsBackToTheDefaultAndResetsLanAddressesAndOldPorts() {
        assertEquals(default, Config.baseUrl(ctx))
        for (old in listOf("https://192.168.1.5:8443", "https://api.example.com:18800", "https://api.example.com:18810")) {
            Config.setBaseUrl(ctx, old)
            assertEquals(default, Config.baseUrl(ctx))
            assertEquals(default, ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("baseUrl", null))
        }
        Config.setBaseUrl(ctx, " https://api.example.com:8443 ")
        assertEquals("https://api.example.com:8443", Config.baseUrl(ctx))
    }

    @Test
    fun setBaseUrlTakesPlainHttpOnlyForLocalDebugHosts() {
        assertThrows(IllegalArgumentException::class.java) { Config.setBaseUrl(ctx, "http://api.example.com") }
        assertEquals(default, Config.baseUrl(ctx))
        for (local in listOf("http://127.0.0.1:9000", "http://localhost:9000", "http://10.0.2.2:9000")) {
            Config.setBaseUrl(ctx, local)
            assertEquals(local, Config.baseUrl(ctx))
        }
    }

    @Test
    fun modeOrderDropsUnknownNamesAndKeepsReplyOnlyWhileItsEntryIsOn() {
        assertEquals(listOf("VOICE"), Config.modeOrder(ctx))
        Config.setModeOrder(ctx, listOf("REPLY", " VOICE", "X"))
        assertEquals(listOf("VOICE"), Config.modeOrder(ctx))
        Config.setReplyEntry(ctx, true)
        assertEquals(listOf("REPLY", "VOICE"), Config.modeOrder(ctx))
    }

    @Test
    fun learnedHeadsetKeyAndDeviceIdAreKept() {
        assertEquals(emptySet<String>(), Config.btLearnCaps(ctx))
        assertEquals(-1, Config.btKeyCode(ctx))
        Config.setBtLearned(ctx, 85, setOf("send", "talk"))
        assertTrue(Config.btLearned(ctx))
        assertEquals(85, Config.btKeyCode(ctx))
        assertEquals(setOf("send", "talk"), Config.btLearnCaps(ctx))

        val id = Config.deviceId(ctx)
        assertEquals(id, Config.deviceId(ctx))
    }

    @Test
    fun userDictRanksRecordedWordsAndSyncsOnlyPlainWords() {
        assertEquals(listOf("乙词", "甲词"), UserDict.rerank(ctx, listOf("乙词", "甲词")))
        UserDict.record(ctx, "常用")
        UserDict.record(ctx, "常用")
        UserDict.record(ctx, "早先")
        UserDict.record(ctx, "最近")
        assertEquals(listOf("常用", "最近", "早先", "没记过"), UserDict.rerank(ctx, listOf("没记过", "早先", "最近", "常用")))

        for (w in listOf("a", "2024", "甲→乙", "ok!", "123456789")) UserDict.record(ctx, w)
        assertEquals(listOf("常用", "最近", "早先"), UserDict.topWords(ctx))
    }

    @Test
    fun pinyinMappingKeepsTheNewestThreeAndLearnsFromTheBackend() {
        for (w in listOf("我们", "握们", "沃们")) UserDict.recordMapping(ctx, "wo men", w)
        UserDict.recordMapping(ctx, "WOMEN", "窝们")
        assertEquals(listOf("窝们", "沃们", "握们"), UserDict.suggest(ctx, "Wo Men"))

        val base = TestBackend.login(ctx).baseUrl
        UserDict.recordWordLearned(ctx, base, "拼音")
        TestBackend.waitFor { UserDict.suggest(ctx, "py").isNotEmpty() }
        assertEquals(listOf("拼音"), UserDict.suggest(ctx, "pinyin"))
        assertEquals(listOf("拼音"), UserDict.suggest(ctx, "py"))
    }
}
