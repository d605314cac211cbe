/*
 * Runs a QR-code purchase. buy creates an order through Backend.payCreate on a worker thread, then
 * passes the returned qr and out_trade_no to showQr on the UI thread. showQr shows the decoded
 * image in a dialog and starts a second thread that calls Backend.payQuery every 2.5 seconds. A
 * shared flag stops that loop when the dialog closes or payment is seen, and onPaid then runs on
 * the UI thread.
 */
package com.dorravan.ime

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.util.Base64
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

// 购买流程:
//   下单拿 qr(Base64 图片)与订单号 -> 弹层显示二维码 -> 微信扫码支付,
//   轮询订单状态到账后关闭弹层并回调。
object PayFlow {

    /**
     * Converts dp to pixels and truncates the result; for example, 20 at density 2.75 gives 55.
     */
    private fun dp(act: Activity, v: Int) = (v * act.resources.displayMetrics.density).toInt()

    private fun toast(act: Activity, s: String) =
        Toast.makeText(act, s, Toast.LENGTH_SHORT).show()

    // onPaid: 到账后在主线程回调
    fun buy(act: Activity, plan: String, label: String, priceStr: String, onPaid: () -> Unit) {
        toast(act, "生成支付二维码…")
        // The network call runs off the main thread, and each UI effect is posted back with
        // runOnUiThread.
        Thread {
            try {
                val created = Backend.payCreate(Config.baseUrl(act), plan)
                act.runOnUiThread { showQr(act, created.optString("qr"),
                    created.optString("out_trade_no"), label, priceStr, onPaid) }
            } catch (e: AuthException) {
                // On AuthException the token is reset in both Config and Backend before
                // LoginActivity opens.
                act.runOnUiThread {
                    Config.setToken(act, ""); Backend.setToken("")
                    act.startActivity(Intent(act, LoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
            } catch (e: Exception) {
                // Any other failure shows the exception message, or the fallback text when that
                // message is null.
                act.runOnUiThread { toast(act, e.message ?: "下单失败，请稍后再试") }
            }
        }.start()
    }

    private fun showQr(act: Activity, qrB64: String, otn: String,
                       label: String, priceStr: String, onPaid: () -> Unit) {
        // optString returns an empty string for a missing key, so a reply without qr or
        // out_trade_no stops here and no dialog opens.
        if (qrB64.isEmpty() || otn.isEmpty()) {
            toast(act, "二维码生成失败，请重试"); return
        }

        val pad = dp(act, 20)
        val box = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad, dp(act, 16), pad, dp(act, 8))
        }
        box.addView(TextView(act).apply {
            text = "$label   ¥$priceStr"; textSize = 17f; gravity = Gravity.CENTER
        })
        val iv = ImageView(act)
        try {
            // Invalid Base64 throws IllegalArgumentException, which the catch below handles
            // without opening a dialog.
            val bytes = Base64.decode(qrB64, Base64.DEFAULT)
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            // 关闭过滤让二维码边缘锐利(否则放大后发糊)
            val bd = BitmapDrawable(act.resources, bmp).apply { isFilterBitmap = false }
            iv.setImageDrawable(bd)
        } catch (e: Exception) {
            toast(act, "二维码解析失败"); return
        }
        box.addView(iv, LinearLayout.LayoutParams(dp(act, 230), dp(act, 230)).apply {
            topMargin = dp(act, 14)
        })
        box.addView(TextView(act).apply {
            text = "用微信「扫一扫」扫码，\n或长按二维码「识别」付款"
            textSize = 14f; gravity = Gravity.CENTER
            setPadding(0, dp(act, 12), 0, 0)
            setTextColor(Color.parseColor("#6C6C78"))
        })

        // A one-element array is used as a mutable flag that both lambdas can share. The dismiss
        // listener clears it on any close, and the poller clears it after payment.
        val polling = booleanArrayOf(true)
        val dlg = AlertDialog.Builder(act).setTitle("微信支付")
            .setView(box).setNegativeButton("取消", null).create()
        dlg.setOnDismissListener { polling[0] = false }
        dlg.show()

        // 轮询到账: 后端 status=paid 即已到账; 弹层关闭即停止轮询
        Thread {
            while (polling[0]) {
                try { Thread.sleep(2500) } catch (e: Exception) {}
                // The flag is checked again after sleeping, so closing the dialog during the wait
                // does not trigger one more query.
                if (!polling[0]) break
                // 查询失败按未到账处理, 继续轮询
                val paid = try {
                    Backend.payQuery(Config.baseUrl(act), otn).optString("status") == "paid"
                } catch (e: Exception) { false }
                if (paid) {
                    // The flag is cleared before the UI post, so the dismiss that follows finds
                    // polling already stopped; break then ends the thread.
                    polling[0] = false
                    act.runOnUiThread {
                        try { dlg.dismiss() } catch (e: Exception) {}
                        toast(act, "✅ 开通成功，感谢支持！")
                        onPaid()
                    }
                    break
                }
            }
        }.start()
    }
}
