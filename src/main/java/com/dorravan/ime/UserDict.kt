/*
 * Learns from the candidates the user picks and reorders later candidate lists so that words
 * chosen often and recently come first. Both its word-count table and a table of pinyin keys to
 * recent words are stored as JSON in SharedPreferences. Each table is loaded the first time it is
 * used. The methods that touch the tables are synchronized, or are called only from synchronized
 * ones, so updates and the saves on the background thread do not interleave. The first change
 * starts an 800 ms timer, and any further change made before it fires is saved along with it.
 */
package com.dorravan.ime

import android.content.Context
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 自学习词库（用户主动选中候选词 = 个人词序正反馈，本地即时排序）：
 * - 记录每个用户选过的热词词频（+时序）；
 * - 与 Android 端候选按「选中次数×1e8 + 时序」重排，越常用越靠前。
 */
object UserDict {
    private const val PREF = "userdict"
    /**
     * Once the table grows past CAP entries it is cut back to KEEP, so pruning runs about once per
     * 1000 new words rather than on every insert.
     */
    private const val CAP = 6000
    private const val KEEP = 5000

    // word -> [count, lastSeenSeq]
    private val map = HashMap<String, Stat>()
    /**
     * count is how many times the word was picked; lastSeenSeq is the value of seq at its latest
     * pick, which is a counter rather than a time.
     */
    private class Stat(var count: Int, var lastSeenSeq: Long)
    private var seq: Long = 0
    private var loaded = false
    private var dirty = false
    /**
     * pending is true while a save is scheduled but has not run yet; dirty marks changes that have
     * not been written yet.
     */
    private var pending = false

    /**
     * A single daemon thread runs the delayed saves for both tables one after another, and it does
     * not keep the process alive.
     */
    private val saver = Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "userdict-save").apply { isDaemon = true } }

    @Synchronized
    private fun ensureLoaded(ctx: Context) {
        if (loaded) return
        // This is set before parsing, so corrupt stored data is not parsed again on every call;
        // any entries read before a failure stay in the map.
        loaded = true
        try {
            val sp = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
            seq = sp.getLong("seq", 0L)
            val s = sp.getString("data", "") ?: ""
            if (s.isNotEmpty()) {
                val obj = org.json.JSONObject(s)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val a = obj.optJSONArray(k) ?: continue
                    // A missing count defaults to 1 and a missing sequence to 0.
                    map[k] = Stat(a.optInt(0, 1), a.optLong(1, 0))
                }
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun record(ctx: Context, word: String) {
        if (word.isBlank() || word.length > 16) return
        ensureLoaded(ctx)
        seq++
        val e = map[word]
        if (e == null) map[word] = Stat(1, seq) else { e.count++; e.lastSeenSeq = seq }
        dirty = true
        if (map.size > CAP) prune()
        scheduleSave(ctx)
    }

    /** 按个人词频+时序重排候选；无学习数据时原样返回（避免影响引擎的上下文排序）。 */
    @Synchronized
    fun rerank(ctx: Context, list: List<String>): List<String> {
        if (list.size < 2) return list
        ensureLoaded(ctx)
        if (map.isEmpty()) return list
        // sortedByDescending is stable, so words that were never recorded (score 0) keep the
        // engine's order, after all learned words.
        return list.sortedByDescending { w -> score(w) }
    }

    // 选中次数×1e8 + 最近时序；未记录的词为 0
    private fun score(w: String): Long {
        val x = map[w] ?: return 0L
        // Count dominates: count 2 at seq 5 scores 200000005, which beats count 1 at seq 999
        // (100000999); seq only breaks ties while it stays below 1e8.
        return x.count * 100_000_000L + x.lastSeenSeq
    }

    @Synchronized
    fun topWords(ctx: Context, limit: Int = 50): List<String> {
        ensureLoaded(ctx)
        // Only syncable words are ranked, highest score first, cut to limit.
        return map.keys.filter { isSyncableWord(it) }
            .sortedByDescending { score(it) }
            .take(limit)
    }

    /** 可同步的候选词：2~8 字、非纯数字、不含箭头，且只由字母或数字组成。 */
    fun isSyncableWord(w: String): Boolean {
        // Allows lengths 2 through 8.
        if (w.length < 2 || w.length >= 9) return false
        if (w.all { it.isDigit() }) return false
        if (w.contains("→")) return false
        return w.all { it.isLetterOrDigit() }
    }

    private fun prune() {
        // Keeps the 5000 highest scores, which drops rarely picked words first and, among equal
        // counts, the oldest ones.
        val keep = map.entries.sortedByDescending { score(it.key) }
            .take(KEEP)
        map.clear()
        for (e in keep) map[e.key] = e.value
    }

    private fun scheduleSave(ctx: Context) {
        // While a save is already scheduled, further changes just wait for that one.
        if (pending) return
        pending = true
        val app = ctx.applicationContext
        saver.schedule({ flush(app) }, 800, TimeUnit.MILLISECONDS)
    }

    @Synchronized
    private fun flush(ctx: Context) {
        pending = false
        if (!dirty) return
        try {
            val obj = org.json.JSONObject()
            for ((w, s) in map) obj.put(w, org.json.JSONArray().put(s.count).put(s.lastSeenSeq))
            ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit()
                .putString("data", obj.toString()).putLong("seq", seq).apply()
            // dirty is cleared only if the write was queued without an exception, so a failed save
            // is tried again after the next record.
            dirty = false
        } catch (_: Exception) {}
    }

    // ===== 拼音→词映射：同拼音里选中过的词优先 =====
    // key: 小写去空格的拼音(整句) 或 单字首字母(缩写)，value: 该拼音最近被选中的词(新在前, 最多3个)
    private val pymap = HashMap<String, MutableList<String>>()
    private const val PY_PREF = "userdict_py"
    private const val PY_CAP = 3000
    private var pyPending = false
    private var pyLoaded = false

    @Synchronized
    private fun ensurePyLoaded(ctx: Context) {
        if (pyLoaded) return
        pyLoaded = true
        try {
            val sp = ctx.applicationContext.getSharedPreferences(PY_PREF, Context.MODE_PRIVATE)
            val s = sp.getString("data", "") ?: ""
            if (s.isNotEmpty()) {
                val obj = org.json.JSONObject(s)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next(); val a = obj.optJSONArray(k) ?: continue
                    val lst = ArrayList<String>(); for (i in 0 until a.length()) lst.add(a.getString(i)); pymap[k] = lst
                }
            }
        } catch (_: Exception) {}
    }

    @Synchronized
    fun recordMapping(ctx: Context, py: String, word: String) {
        val pk = py.trim().lowercase().replace(" ", "")
        if (pk.isEmpty() || word.isBlank() || word.length > 16) return
        ensurePyLoaded(ctx)
        val lst = pymap.getOrPut(pk) { ArrayList() }
        // Moves the word to the front without duplicating it and keeps at most three words, newest
        // first.
        lst.remove(word); lst.add(0, word); while (lst.size > 3) lst.removeAt(lst.size - 1)
        // Past PY_CAP keys, half are dropped in HashMap iteration order, which is unrelated to how
        // recently a key was used.
        if (pymap.size > PY_CAP) { val drop = pymap.keys.toList().take(pymap.size / 2); for (d in drop) pymap.remove(d) }
        // This table has no dirty flag; flushPy rewrites it in full each time.
        if (!pyPending) { pyPending = true; val app = ctx.applicationContext
            saver.schedule({ flushPy(app) }, 800, TimeUnit.MILLISECONDS) }
    }

    /** 该拼音最近被选过的词（新在前）。 */
    @Synchronized
    fun suggest(ctx: Context, py: String): List<String> {
        ensurePyLoaded(ctx)
        val pk = py.trim().lowercase().replace(" ", "")
        // Returns a copy, so callers cannot change the stored list.
        return pymap[pk]?.toList() ?: emptyList()
    }

    /** 学到 word 后在后台线程取其拼音，以连续拼音串和逐字首字母串为键记映射。 */
    fun recordWordLearned(ctx: Context, base: String, word: String) {
        if (word.isBlank() || word.length > 8) return
        val app = ctx.applicationContext
        // The pinyin lookup runs on a new thread; its results are written through the synchronized
        // recordMapping.
        Thread {
            try {
                val py = Backend.pinyinOf(base, word)
                if (py.isBlank()) return@Thread
                val joined = py.replace(" ", "").lowercase()
                // 逐字首字母串：「我们」→"wo men" → "wm"（多字词模糊查询的键）
                val init = py.split(" ").filter { it.isNotEmpty() }
                    .joinToString("") { it[0].toString().lowercase() }
                if (joined.isNotEmpty()) recordMapping(app, joined, word)
                // For "wo men", joined is "women" and init is "wm"; a one-syllable word gives an
                // init of one letter, which is skipped.
                if (init.length >= 2 && init != joined) recordMapping(app, init, word)
            } catch (_: Exception) {}
        }.start()
    }

    @Synchronized
    private fun flushPy(ctx: Context) {
        pyPending = false
        try {
            val obj = org.json.JSONObject()
            for ((k, lst) in pymap) { val a = org.json.JSONArray(); for (w in lst) a.put(w); obj.put(k, a) }
            ctx.getSharedPreferences(PY_PREF, Context.MODE_PRIVATE).edit().putString("data", obj.toString()).apply()
        } catch (_: Exception) {}
    }
}
