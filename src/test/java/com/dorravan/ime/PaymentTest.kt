package com.dorravan.ime

import android.app.Activity
import android.content.Intent
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Login, paywall, membership page and the purchase, against the stub. */
@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun <T : View> views(type: Class<T>, v: View): List<T> = when {
        type.isInstance(v) -> listOf(type.cast(v)!!)
        v is ViewGroup -> (0 until v.childCount).flatMap { views(type, v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun buttons(a: Activity) = views(Button::class.java, a.window.decorView)

    private fun paywall(wall: String) = Robolectric.buildActivity(PaywallActivity::class.java,
        Intent(app, PaywallActivity::class.java).putExtra("wall", wall)).setup().get()

    @Test
    fun loginSavesAGoodAddressAndTokenAndRefusesPlainHttpToOtherHosts() {
        val act = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val (url, token) = views(EditText::class.java, act.window.decorView)
        assertEquals("https://assistant.example/app", url.text.toString())
        url.setText("http://example.com"); token.setText("tok-1")
        buttons(act).single { it.text == "登录" }.performClick()
        assertEquals("服务器地址必须以 https:// 开头", ShadowToast.getTextOfLatestToast())
        assertEquals("", Config.token(app))
        assertFalse(act.isFinishing)

        url.setText("http://127.0.0.1:18443")
        buttons(act).single { it.text == "登录" }.performClick()
        assertEquals("http://127.0.0.1:18443", Config.baseUrl(app))
        assertEquals("tok-1", Config.token(app))
        assertTrue(act.isFinishing)
    }

    @Test
    fun wallWithoutPlansLeadsToTheMembershipPageWhichShowsTheServersPlans() {
        TestBackend.login(app)
        val empty = paywall("{}")
        buttons(empty).single { it.text == "去开通会员" }.performClick()
        val membership = Robolectric.buildActivity(MembershipActivity::class.java,
            shadowOf(empty).nextStartedActivity).setup().get()
        TestBackend.waitFor { membership.isFinishing }
        val wall = paywall(shadowOf(membership).nextStartedActivity.getStringExtra("wall")!!)

        val plans = buttons(wall).map { it.text as Spanned }
        assertEquals(listOf("月卡   ¥19.9  ¥30  /30天   🔥推荐", "年卡   ¥168  ¥360  /365天"), plans.map { it.toString() })
        val strike = plans[0].getSpans(0, plans[0].length, StrikethroughSpan::class.java).single()
        assertEquals("  ¥30", plans[0].subSequence(plans[0].getSpanStart(strike), plans[0].getSpanEnd(strike)).toString())
    }

    @Test
    fun buyingShowsTheQrAndPollsUntilPaidThenClosesThePaywall() {
        val stub = TestBackend.login(app)
        val wall = paywall(Backend.plans(stub.baseUrl).toString())
        val polled = stub.payQueries.get()
        buttons(wall)[1].performClick()
        TestBackend.waitFor { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val qr = ShadowAlertDialog.getLatestAlertDialog()
        TestBackend.waitFor { stub.payQueries.get() > polled }
        assertTrue(qr.isShowing)
        assertFalse(wall.isFinishing)

        stub.markPaid(stub.lastOrder!!)
        TestBackend.waitFor { wall.isFinishing }
        assertFalse(qr.isShowing)
        assertEquals("✅ 开通成功，感谢支持！", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun expiredLoginSendsTheUserToLoginAndAReplyWithoutQrOnlyToasts() {
        TestBackend.login(app)
        val unknownPlan = paywall("""{"plans":[{"plan":"vip_gone","label":"旧卡","price":9,"days":7}]}""")
        buttons(unknownPlan)[0].performClick()
        TestBackend.waitFor { ShadowToast.getTextOfLatestToast() == "二维码生成失败，请重试" }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        Config.setToken(app, "expired")
        val wall = paywall("""{"plans":[{"plan":"vip_month","label":"月卡","price":19.9,"days":30}]}""")
        buttons(wall)[0].performClick()
        TestBackend.waitFor { Config.token(app).isEmpty() }
        assertEquals(LoginActivity::class.java.name, shadowOf(wall).nextStartedActivity.component!!.className)

        Config.setToken(app, "expired")
        val membership = Robolectric.buildActivity(MembershipActivity::class.java).setup().get()
        TestBackend.waitFor { membership.isFinishing }
        assertEquals("", Config.token(app))
        assertEquals(LoginActivity::class.java.name, shadowOf(membership).nextStartedActivity.component!!.className)
    }
}
