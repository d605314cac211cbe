/*
 * Keeps the keyboard's settings in the private SharedPreferences file "ime", which every function
 * opens anew on each call. Each setting has a reader, and most also have a writer. Readers return
 * a fixed default when a key was never written. Writers use apply(), so later reads in the same
 * process see the new value at once while the disk write is queued. Three readers do more than
 * read: baseUrl writes some stored addresses back to the default, modeOrder filters the stored
 * list, and deviceId creates and stores an ID on first use.
 */
package com.dorravan.ime

import android.content.Context
import java.util.UUID

object Config {
    private const val DEFAULT = "https://assistant.example/app"   // 默认服务器地址
    private const val DEFAULT_ORDER = "VOICE"            // 默认模式顺序
    /**
     * modeOrder keeps only names found in this set, plus REPLY when the reply entry switch is on.
     */
    private val PUBLIC_MODES = setOf("VOICE")            // 默认给所有人的模式

    /** 用户从未配过 URL 时返回 DEFAULT；存的是局域网地址或旧端口时重置为 DEFAULT */
    fun baseUrl(ctx: Context): String {
        val sp = ctx.getSharedPreferences("ime", Context.MODE_PRIVATE)
        // The elvis covers a key that exists but holds null, so the result is never null.
        val v = sp.getString("baseUrl", DEFAULT) ?: DEFAULT
        if (v.contains("192.168.") || v.endsWith(":18800") || v.endsWith(":18810")) { setBaseUrl(ctx, DEFAULT); return DEFAULT }   // 局域网地址/旧端口 → 写回默认地址
        return v
    }
    /**
     * Returns an empty string when no token was saved.
     */
    fun token(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("token", "") ?: ""

    fun setToken(ctx: Context, t: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("token", t).apply()
    }

    fun setBaseUrl(ctx: Context, url: String) {
        val u = url.trim()
        // These are substring checks, so a URL that contains any of the three hosts anywhere
        // passes without https.
        val local = u.contains("127.0.0.1") || u.contains("localhost") || u.contains("10.0.2.2")
        // Throws before anything is written, so a rejected URL leaves the stored address
        // unchanged; callers need to handle IllegalArgumentException.
        if (!u.startsWith("https://") && !local) throw IllegalArgumentException("服务器地址必须以 https:// 开头")  // 本地调试地址允许非 https
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("baseUrl", u).apply()
    }

    /** 回复入口开关，默认关 */
    fun replyEntryEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("replyEntry", false)

    fun setReplyEntry(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("replyEntry", on).apply()
    }

    fun floatBallEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("floatBall", false)

    fun setFloatBall(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("floatBall", on).apply()
    }

    /** 润色开关，默认开 */
    fun polishEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("polishEnabled", true)

    fun setPolishEnabled(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("polishEnabled", on).apply()
    }

    /** 键盘布局，默认 qwerty */
    fun kbLayout(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("kbLayout", "qwerty") ?: "qwerty"

    fun setKbLayout(ctx: Context, v: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("kbLayout", v).apply()
    }

    /** AI 回复朗读开关（默认关）+ 上次聊过的 session */
    fun chatTts(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("chatTts", false)

    fun setChatTts(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("chatTts", on).apply()
    }

    /**
     * An empty string means no session has been stored.
     */
    fun chatLastSid(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("chatLastSid", "") ?: ""

    fun setChatLastSid(ctx: Context, sid: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("chatLastSid", sid).apply()
    }

    /** 飞轮观察总开关，默认开 */
    fun flywheelWatch(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("flywheelWatch", true)

    fun setFlywheelWatch(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("flywheelWatch", on).apply()
    }

    /** 模式顺序：存模式名逗号串，默认按 DEFAULT_ORDER；
     *  返回时只保留公开模式，REPLY 需用户开启回复入口 */
    fun modeOrder(ctx: Context): List<String> {
        val raw = ctx.getSharedPreferences("ime", Context.MODE_PRIVATE)
            .getString("modeOrder", DEFAULT_ORDER) ?: DEFAULT_ORDER
        // Example: a stored "VOICE, REPLY,EDIT" splits and trims to VOICE, REPLY, EDIT; EDIT is
        // dropped, and REPLY stays only while replyEntryEnabled is true. Stored order and
        // duplicates are kept, and a stored empty string gives an empty list.
        return raw.split(",").map { it.trim() }.filter {
            it in PUBLIC_MODES || (it == "REPLY" && replyEntryEnabled(ctx))
        }
    }

    /**
     * Stores the list as given, without filtering, so hidden modes survive here and reappear on
     * read once they qualify; names are joined without escaping, so a name containing a comma
     * comes back as two.
     */
    fun setModeOrder(ctx: Context, order: List<String>) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit()
            .putString("modeOrder", order.joinToString(",")).apply()
    }

    /** 上次用的翻译目标语言，默认英语 */
    fun transLang(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("transLang", "英语") ?: "英语"

    fun setTransLang(ctx: Context, lang: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("transLang", lang).apply()
    }

    /** 更新检查节流：上次检查日 + 用户忽略过的版本号 */
    fun lastUpdateCheck(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("updChk", "") ?: ""

    fun setLastUpdateCheck(ctx: Context, day: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("updChk", day).apply()
    }

    /**
     * Returns 0 when no version has been dismissed.
     */
    fun dismissedVer(ctx: Context): Int =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getInt("updDismiss", 0)

    fun setDismissedVer(ctx: Context, code: Int) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putInt("updDismiss", code).apply()
    }

    /** 新手引导是否已完成 */
    fun onboardDone(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("onboardDone", false)

    fun setOnboardDone(ctx: Context, done: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("onboardDone", done).apply()
    }

    /** 键盘引导是否已看过 */
    fun kbCoachDone(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("kbCoachDone", false)

    fun setKbCoachDone(ctx: Context, done: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("kbCoachDone", done).apply()
    }

    /** 键盘打字引导是否已看过 */
    fun kbTypeCoachDone(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("kbTypeCoachDone", false)

    fun setKbTypeCoachDone(ctx: Context, done: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("kbTypeCoachDone", done).apply()
    }

    /** 蓝牙头戴键盘：总开关（默认关）+ 引导是否完成 + 学到的遥控键 */
    fun btHeadsetEnabled(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("btHeadset", false)

    fun setBtHeadset(ctx: Context, on: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("btHeadset", on).apply()
    }

    /** 头戴键盘确认键的发送方式，默认 'direct' */
    fun btSendMode(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("btSendMode", "direct") ?: "direct"

    fun setBtSendMode(ctx: Context, v: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("btSendMode", v).apply()
    }

    /** 语音拾音来源，默认 'phone' */
    fun btMicSource(ctx: Context): String =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("btMicSrc", "phone") ?: "phone"

    fun setBtMicSource(ctx: Context, v: String) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putString("btMicSrc", v).apply()
    }

    fun btGuideDone(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("btGuideDone", false)

    fun setBtGuideDone(ctx: Context, done: Boolean) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit().putBoolean("btGuideDone", done).apply()
    }

    /** 学到的遥控键码；caps = 学到的能力名集合 */
    fun btLearned(ctx: Context): Boolean =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getBoolean("btLearned", false)

    /**
     * Returns -1 when no key has been learned.
     */
    fun btKeyCode(ctx: Context): Int =
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getInt("btKeyCode", -1)

    /**
     * An unset value splits to a single empty string, which the isNotBlank filter removes, so the
     * result is an empty set.
     */
    fun btLearnCaps(ctx: Context): Set<String> =
        (ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).getString("btLearnCaps", "") ?: "")
            .split(",").filter { it.isNotBlank() }.toSet()

    /**
     * The flag, the key code and the caps go through one editor and are applied together. No
     * function here sets btLearned back to false.
     */
    fun setBtLearned(ctx: Context, keyCode: Int, caps: Set<String>) {
        ctx.getSharedPreferences("ime", Context.MODE_PRIVATE).edit()
            .putBoolean("btLearned", true).putInt("btKeyCode", keyCode)
            .putString("btLearnCaps", caps.joinToString(",")).apply()
    }

    fun deviceId(ctx: Context): String {
        val sp = ctx.getSharedPreferences("ime", Context.MODE_PRIVATE)
        // Reads with a null default rather than an empty string, so only a missing key triggers
        // generation.
        var v = sp.getString("deviceId", null)
        // A random UUID is created and saved on the first call, and every later call returns the
        // stored one.
        if (v == null) { v = UUID.randomUUID().toString(); sp.edit().putString("deviceId", v).apply() }
        return v
    }
}
