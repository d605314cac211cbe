/*
 * Drives VoiceImeService under Robolectric through its real input view: setUp logs in to the
 * shared stub, builds the service and its view, and binds an EditText's input connection, so
 * committed text and editor actions land in edit and editorAction. Tests find keys by their label
 * text, feed them synthetic touch events, and script ShadowAudioRecord as the microphone. They
 * alternate skipping main-looper time with TestBackend.waitFor, so recording and network threads
 * can finish. Assertions read the editor, on-screen labels and fields the service exposes.
 * tearDown clears the audio source so one test's microphone never reaches the next.
 */
package com.dorravan.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputBinding
import android.view.inputmethod.InputMethod
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.io.IOException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.StubBackend

/** The keyboard as Android runs it: the real input view, an editor bound to it, the stub as backend. */
@RunWith(RobolectricTestRunner::class)
class VoiceImeServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var stub: StubBackend
    private lateinit var ime: VoiceImeService
    private lateinit var view: View
    private lateinit var edit: EditText
    /**
     * Stays -1 until the editor's action listener stores an action id; that listener returns true,
     * so the action counts as handled.
     */
    private var editorAction = -1

    @Before
    fun setUp() {
        // Resets the stub's quota, counters, closed paths and stall flag, and stores its URL and
        // token in Config and Backend.
        stub = TestBackend.login(app)
        ime = Robolectric.setupService(VoiceImeService::class.java)
        view = ime.onCreateInputView()
        edit = EditText(app).apply { setOnEditorActionListener { _, id, _ -> editorAction = id; true } }
        (ime.onCreateInputMethodInterface() as InputMethod)
            .bindInput(InputBinding(edit.onCreateInputConnection(EditorInfo()), null, 0, 0))
    }

    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    /**
     * Depth-first search for the first TextView whose text equals label (Buttons count, being
     * TextViews); gives null when nothing matches.
     */
    private fun key(label: String, v: View = view): View? = when {
        v is TextView && v.text.toString() == label -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { key(label, v.getChildAt(it)) }
        else -> null
    }

    /**
     * Down time and event time both equal at, so tap can place presses at chosen times rather than
     * at the current clock.
     */
    private fun touch(v: View, action: Int, x: Float = 0f, y: Float = 0f, at: Long = SystemClock.uptimeMillis()) =
        v.dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0))

    /**
     * Advances the paused main looper's clock by ms and runs every task that comes due; waitFor,
     * by contrast, only runs tasks already due.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A microphone that gives [chunks] paced 100 ms chunks of a tone (or of silence), then nothing. */
    private fun mic(loud: Boolean, chunks: Int = 10) = ShadowAudioRecord.setSourceProvider {
        // The counter is created inside the provider lambda, so each source it hands out starts
        // with the full count of chunks.
        var left = chunks
        object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(buf: ShortArray, off: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                // Once the chunks run out, every read returns 0 samples.
                if (left-- <= 0) return 0
                // Loud chunks peak at 8000, well over the stub recognizer's threshold of 1000;
                // silent ones stay at 0, which the stub recognizes as empty text.
                for (i in 0 until size) buf[off + i] = if (loud) (8000 * kotlin.math.sin(i / 8.0)).toInt().toShort() else 0
                return size
            }
        }
    }

    /** Holds the space key, slides by (dx, dy), waits until the audio is in, releases. */
    private fun speak(dx: Float = 0f, dy: Float = 0f) {
        val space = key("空格")!!
        touch(space, MotionEvent.ACTION_DOWN, 100f, 100f)
        // 600 ms of looper time is long enough for the hold to open the gesture popup, which is
        // asserted just below.
        idleFor(600)
        assertNotNull(ime.spaceGesturePopup)
        if (dx != 0f || dy != 0f) touch(space, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy)
        // Holds until more than 30000 bytes of WAV are buffered (about 0.94 s at 32000 bytes per
        // second of 16 kHz PCM16) or the session is gone; releasing sooner would give the stub
        // less audio.
        TestBackend.waitFor { ime.streamSession.let { it == null || (it.bufferedWav()?.size ?: 0) > 30000 } }
        touch(space, MotionEvent.ACTION_UP, 100f + dx, 100f + dy)
    }

    /**
     * The stub's polish of its recognizer text: the filler 嗯 is dropped and a full stop added,
     * e.g. 这段话说了1.0秒。
     */
    private val spoken = Regex("这段话说了[\\d.]+秒。")

    @Test
    fun spaceTapTypesSpace_holdStreamsAndFillsPolishedText() {
        val space = key("空格") as Button
        // A press with no hold commits a single space; later checks skip it with substring(1).
        touch(space, MotionEvent.ACTION_DOWN); touch(space, MotionEvent.ACTION_UP)
        assertEquals(" ", edit.text.toString())

        mic(loud = true)
        touch(space, MotionEvent.ACTION_DOWN, 100f, 100f)
        idleFor(600)
        assertEquals("松开 结束", space.text)
        // Partial text comes from the stub's partial messages while audio still streams, before
        // any polish.
        TestBackend.waitFor { ime.pyLabel!!.text.startsWith("嗯 这段话说了") }   // partial text shown
        touch(space, MotionEvent.ACTION_UP, 100f, 100f)
        TestBackend.waitFor { edit.text.length > 1 }
        assertTrue(edit.text.toString(), edit.text.toString().substring(1).matches(spoken))
        assertEquals("空格", space.text)
        assertNull(ime.spaceGesturePopup)
        assertFalse(ime.spaceRecording)
    }

    @Test
    fun failedStreamSendsTheRecordedAudioWhole() {
        // The stub answers stream/ws with 403, so no socket opens; the polished text still
        // arriving shows the recorded audio went by another route.
        stub.closed = setOf("stream/ws")
        mic(loud = true)
        speak()
        TestBackend.waitFor { edit.text.isNotEmpty() }
        assertTrue(edit.text.toString().matches(spoken))
        assertEquals("空格", (key("空格") as Button).text)
    }

    @Test
    fun slidesAndAutoFillChooseWhereTheUtteranceGoes() {
        mic(loud = true)
        speak(dx = 300f)   // sideways: fill and send
        TestBackend.waitFor { editorAction == EditorInfo.IME_ACTION_SEND }
        assertTrue(edit.text.toString().matches(spoken))
        // The flag is cleared after the send, so a later utterance does not send as well.
        assertFalse(ime.sendAfterFill)

        edit.setText("")
        mic(loud = true)
        speak(dy = -300f)  // up: compose from the words
        // composeGen counts compose runs; the wait ends once the first run's waiting label is
        // hidden.
        TestBackend.waitFor { ime.composeGen == 1 && (ime.composeWaitTv!!.visibility == View.GONE) }
        val cards = view.findViewsWithText("这段话说了")
        // The stub's compose route gives three items, each built from the polished words.
        assertEquals(3, cards.size)
        assertEquals("", edit.text.toString())

        // 自动填入 turns auto-fill off, which leaves the choice list empty until the next utterance.
        key("自动填入")!!.performClick()
        assertEquals(emptyList<VoiceImeService.Candidate>(), ime.voiceChoiceData)
        mic(loud = true)
        speak()            // auto-fill off: choice cards of the polished and the raw words
        TestBackend.waitFor { ime.voiceChoiceData!!.isNotEmpty() }
        // The polished text comes first and the raw recognition second.
        assertTrue(ime.voiceChoiceData!![0].commit.matches(spoken))
        assertTrue(ime.voiceChoiceData!![1].commit.startsWith("嗯 "))
        assertEquals("", edit.text.toString())
    }

    private fun View.findViewsWithText(s: String) = ArrayList<View>().also { findViewsWithText(it, s, View.FIND_VIEWS_WITH_TEXT) }

    @Test
    fun composeRepliesToTheClipboardOrFillsTheOriginalWordsOnFailure() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", "明天能来吗"))
        ime.runCompose("就说 嗯 我明天请假")
        assertEquals(View.VISIBLE, ime.composeWaitTv!!.visibility)
        idleFor(400)
        assertTrue(ime.composeWaitTv!!.text.startsWith("✨ AI 正在写"))
        TestBackend.waitFor { ime.composeWaitTv!!.visibility == View.GONE }
        // These three cards match the stub's reply route (the clipboard text polished, the
        // instruction without 嗯, a fixed line), so a clipboard chat is answered through reply, not
        // compose.
        for (card in listOf("收到「明天能来吗。」", "就说 我明天请假。", "明白，回头细说")) assertNotNull(card, key(card))

        clipboard.setPrimaryClip(ClipData.newPlainText("chat", ""))
        // With an empty clipboard the call goes to compose, which the stub now refuses with 403.
        stub.closed = setOf("compose")
        ime.runCompose("写个请假条")
        TestBackend.waitFor { edit.text.isNotEmpty() }
        // On that refusal the instruction is filled as typed, and the label below says so.
        assertEquals("写个请假条", edit.text.toString())
        assertEquals("暂未开通 · 已按原话填入", ime.pyLabel!!.text.toString())
    }

    /**
     * Press and release 30 ms apart, starting at t.
     */
    private fun tap(v: View, t: Long) { touch(v, MotionEvent.ACTION_DOWN, at = t); touch(v, MotionEvent.ACTION_UP, at = t + 30) }

    @Test
    fun cardsTapToFillDoubleTapToSend() {
        ime.showResultCard(listOf("好的", "马上到"))
        val t = SystemClock.uptimeMillis()
        tap(key("好的")!!, t)
        assertEquals("好的", edit.text.toString())
        // Taps 1000 ms after the first count as new; two taps 150 ms apart fill 马上到 once and also
        // fire the send action.
        tap(key("马上到")!!, t + 1000); tap(key("马上到")!!, t + 1150)
        assertEquals("好的马上到", edit.text.toString())
        assertEquals(EditorInfo.IME_ACTION_SEND, editorAction)
        assertEquals("已发送 ✓", ime.pyLabel!!.text.toString())

        edit.setText("")
        ime.autoFillEnabled = false
        ime.showVoiceChoices("嗯 在路上", "在路上。")
        // With auto-fill off, one tap on a voice choice fills nothing; the double tap two lines
        // down fills it.
        tap(key("在路上。")!!, t + 3000)
        assertEquals("", edit.text.toString())
        tap(key("嗯 在路上")!!, t + 5000); tap(key("嗯 在路上")!!, t + 5150)
        assertEquals("嗯 在路上", edit.text.toString())
        // The vibrator's last run lasted 30 ms.
        assertEquals(30L, shadowOf(app.getSystemService(Vibrator::class.java)).milliseconds)
    }

    @Test
    fun talkKeyRecordsThenFillsThePolishedText() {
        val talk = key("🎤")!!
        touch(talk, MotionEvent.ACTION_DOWN)
        assertNotNull(ime.recorder)
        // The recorder's file gets written here: 16000 samples of tone are one second at 16 kHz,
        // which the stub recognizes as 这段话说了1.0秒.
        File(app.cacheDir, "talk.m4a").writeBytes(TestBackend.tone(16000))
        idleFor(1000)
        touch(talk, MotionEvent.ACTION_UP)
        assertNull(ime.recorder)
        // The bar is shown while the upload runs and is hidden once text is filled.
        assertEquals(View.VISIBLE, ime.capBar!!.visibility)
        TestBackend.waitFor { edit.text.isNotEmpty() }
        assertEquals("这段话说了1.0秒。", edit.text.toString())
        // The label shows the raw recognition, while the editor gets the polished form.
        assertEquals("嗯 这段话说了1.0秒", ime.pyLabel!!.text.toString())
        assertEquals(View.GONE, ime.capBar!!.visibility)
    }

    @Test
    fun deleteKeyDeletesOnceThenRepeatsWhileHeld() {
        edit.setText("abcdef"); edit.setSelection(6)
        val del = key("⌫")!!
        touch(del, MotionEvent.ACTION_DOWN)
        // The down event alone deletes one character.
        assertEquals("abcde", edit.text.toString())
        idleFor(560)
        // 560 ms of held time deletes three more, from abcde to ab, as set by the service's repeat
        // timing; after release, nothing more is deleted.
        assertEquals("ab", edit.text.toString())
        touch(del, MotionEvent.ACTION_UP)
        idleFor(500)
        assertEquals("ab", edit.text.toString())
    }

    @Test
    fun analysisRowAnswersAboutTheClipboardChat() {
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("chat", "A: 在吗\nB: 明天见"))
        val copy = key("复制")!!
        // 复制 stays disabled until an analysis answer exists.
        assertFalse(copy.isEnabled)
        // The answer matches the stub's branch for an empty question: the count of non-blank
        // lines, then the last line.
        key("总结")!!.performClick()
        TestBackend.waitFor { copy.isEnabled }
        assertNotNull(key("共 2 句，最后一句：B: 明天见"))
        copy.performClick()
        assertEquals("共 2 句，最后一句：B: 明天见", clipboard.primaryClip!!.getItemAt(0).text.toString())

        stub.closed = setOf("chat/analyze")
        // 帮我回 also calls chat/analyze, now refused, and the failure text appears as a label.
        key("帮我回")!!.performClick()
        TestBackend.waitFor { key("分析失败:暂未开通") != null }
    }

    @Test
    fun watchdogFillsTheSttTextOrTellsTheServerDidNotAnswer() {
        // The stub sends stt_final but never done, so only the service's watchdog can end the
        // utterance.
        stub.stallDone = true
        mic(loud = true)
        speak()
        TestBackend.waitFor { ime.pyLabel!!.text.startsWith("嗯 这段话说了") && ime.streamSession != null }
        Thread.sleep(1500)   // stt_final arrives before the 25 s run out
        // Skipping 25 s of looper time fires the watchdog, which fills the raw recognized text
        // without the full stop of polish.
        idleFor(25_000)
        TestBackend.waitFor { edit.text.isNotEmpty() }
        assertTrue(edit.text.toString().matches(Regex("嗯 这段话说了[\\d.]+秒")))

        edit.setText("")
        // Silence recognizes as empty, so stt_final carries no text and the watchdog can only
        // report that the server did not answer.
        mic(loud = false)
        speak()
        Thread.sleep(1500)
        idleFor(25_000)
        TestBackend.waitFor { ime.pyLabel!!.text == "服务器没响应，请再按住说一遍" }
        assertEquals("", edit.text.toString())
        assertEquals("空格", (key("空格") as Button).text)
    }

    @Test
    fun aStreamSessionStartedAgainCarriesNothingOfTheLastOne() {
        // Captures each listener callback so the test can tell one session's results from
        // another's.
        val done = ArrayList<String>(); var partial = false; var error: String? = null
        val l = object : StreamSession.Listener {
            override fun onPartial(text: String) { partial = true }
            override fun onPolishPartial(text: String) {}
            override fun onSttFinal(text: String) {}
            override fun onDone(finalText: String, polished: String, reverted: Boolean) { done += finalText }
            override fun onError(msg: String) { error = msg }
        }
        mic(loud = true)
        val s = StreamSession(stub.baseUrl, TestBackend.TOKEN)
        s.start(l)
        // 32000 bytes is about one second of PCM16 at 16 kHz.
        TestBackend.waitFor { (s.bufferedWav()?.size ?: 0) > 32000 }
        s.finish()
        TestBackend.waitFor { done.isNotEmpty() }
        stub.closed = setOf("stream/ws")
        // No chunks at all, so a non-null buffer after the failure could only hold the previous
        // session's audio.
        mic(loud = true, chunks = 0)
        s.start(l)   // the next session fails: that is told, and no audio of the last one is kept
        TestBackend.waitFor { error != null }
        assertNull(s.bufferedWav())

        stub.closed = emptySet(); done.clear()
        mic(loud = true)
        val t = StreamSession(stub.baseUrl, TestBackend.TOKEN)
        t.start(l); t.finish(); t.cancel()   // let go and dropped before the socket opened
        t.start(l)
        TestBackend.waitFor { partial && (t.bufferedWav()?.size ?: 0) > 32000 }
        // Gives any stray FINAL time to come back and runs the main looper's due tasks once before
        // the check.
        Thread.sleep(500); TestBackend.waitFor { true }
        assertTrue(done.toString(), done.isEmpty())   // no FINAL until this session is let go
        t.finish()
        TestBackend.waitFor { done.isNotEmpty() }
        // Releases the session so nothing outlives the test.
        t.cancel()
    }

    @Test
    fun statusForErrorNamesEachFailureAndOpensThePaywallOnQuota() {
        assertEquals("登录失效，去「设置」重登", ime.statusForError(AuthException(null)))
        assertEquals("暂未开通", ime.statusForError(ForbiddenException(null)))
        assertEquals("网络不太好，请稍后再试", ime.statusForError(IOException("reset")))

        stub.freeQuota = 0
        // A free quota of 0 makes the stub's next AI call answer 402, which Backend.polish raises
        // as QuotaException.
        val e = try { Backend.polish(stub.baseUrl, "你好"); null } catch (e: QuotaException) { e }!!
        assertEquals("今日免费额度已用完", ime.statusForError(e))
        // Besides giving the message, statusForError has started PaywallActivity, with the stub's
        // wall JSON as the wall extra.
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PaywallActivity::class.java.name, started.component!!.className)
        assertEquals("vip_month", org.json.JSONObject(started.getStringExtra("wall")!!).getString("suggest_plan"))
    }
}
