/*
 * Builds a paywall screen only from the JSON passed in the wall intent extra. title and msg fall
 * back to built-in texts, and each entry in plans becomes one button; when plans is absent or
 * empty, a single button leads to MembershipActivity instead. A plan button starts PayFlow.buy and
 * finishes this activity once payment is confirmed. The companion show method launches the screen
 * from a QuotaException that carries a wall, and the bottom link just closes it.
 */
package com.dorravan.ime

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StrikethroughSpan
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

// 服务端下发的付费墙:
//   文案/套餐/推荐位/删除线价 由 intent 中的 wall 提供, App 只渲染。
class PaywallActivity : Activity() {

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        // Loads the stored token into Backend before any plan button can reach PayFlow.buy.
        Backend.setToken(Config.token(this))

        // A missing or malformed extra becomes an empty object, so the default texts and the
        // fallback button apply.
        val wall = try {
            JSONObject(intent.getStringExtra("wall") ?: "{}")
        } catch (e: Exception) { JSONObject() }

        val title = wall.optString("title").ifEmpty { "开通会员,想用就用" }
        val msg = wall.optString("msg").ifEmpty { "升级后想用就用 →" }
        val suggest = wall.optString("suggest_plan")
        val plans = wall.optJSONArray("plans")

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(18))
        }
        root.addView(TextView(this).apply {
            text = title; textSize = 20f; setTextColor(Color.parseColor("#0A0A0F"))
        })
        root.addView(TextView(this).apply {
            text = msg; textSize = 15f; setTextColor(Color.parseColor("#6C6C78"))
            setPadding(0, dp(8), 0, dp(6))
        })

        if (plans != null && plans.length() > 0) {
            for (i in 0 until plans.length()) {
                val p = plans.getJSONObject(i)
                addPlan(root, p, suggest)
            }
        } else {
            root.addView(Button(this).apply {
                text = "去开通会员"; isAllCaps = false
                setOnClickListener {
                    startActivity(Intent(this@PaywallActivity, MembershipActivity::class.java))
                    finish()
                }
            })
        }

        root.addView(TextView(this).apply {
            text = "今天先这样,明天再来 →"; textSize = 14f; gravity = Gravity.CENTER
            setTextColor(Color.parseColor("#9A9AA0"))
            setPadding(0, dp(16), 0, dp(2))
            setOnClickListener { finish() }
        })
        setContentView(ScrollView(this).apply { addView(root) })
    }

    /**
     * Drops a zero fraction, so 19.0 gives "19" while 19.9 gives "19.9".
     */
    private fun fmtPrice(v: Double): String =
        if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()

    private fun addPlan(root: LinearLayout, p: JSONObject, suggest: String) {
        val plan = p.optString("plan")
        val label = p.optString("label")
        // optDouble returns NaN for a missing key, and NaN fails the anchor > price test, so no
        // struck-through price is added.
        val price = p.optDouble("price")
        val anchor = p.optDouble("anchor")
        val days = p.optInt("days")
        val priceStr = fmtPrice(price)
        // Highlights the plan that matches suggest_plan; when the wall names none, vip_month is
        // highlighted.
        val recommended = plan == suggest || (suggest.isEmpty() && plan == "vip_month")
        val ss = SpannableStringBuilder()
        ss.append("$label   ¥$priceStr")
        if (anchor > price) {
            // The span covers only the appended anchor text, such as "  ¥39" after "Month   ¥19",
            // so the old price is struck through while the current price is not.
            val st = ss.length
            ss.append("  ¥" + fmtPrice(anchor))
            ss.setSpan(StrikethroughSpan(), st, ss.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        ss.append("  /${days}天")
        if (recommended) ss.append("   🔥推荐")
        val btn = Button(this).apply {
            text = ss; isAllCaps = false
            if (recommended) {
                setTextColor(Color.WHITE)
                background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(Color.parseColor("#0A84FF"))
                }
            }
            // Passes this activity's finish as onPaid, so the paywall closes after payment is
            // confirmed.
            setOnClickListener { PayFlow.buy(this@PaywallActivity, plan, label, priceStr) { finish() } }
        }
        root.addView(btn, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            .apply { topMargin = dp(10) })
    }

    companion object {
        // 拦截到额度不足后调用; 无 wall 时返回 false
        fun show(ctx: Context, e: QuotaException): Boolean {
            // Without a wall in the exception, nothing is launched and false is returned.
            val wall = e.wall ?: return false
            // NEW_TASK lets a non-Activity context start the screen, and CLEAR_TOP removes
            // activities above an existing PaywallActivity in the task.
            ctx.startActivity(Intent(ctx, PaywallActivity::class.java)
                .putExtra("wall", wall.toString())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
            return true
        }
    }
}
