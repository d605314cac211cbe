package com.dorravan.ime

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

// 会员页: 向服务端取套餐, 交给 PaywallActivity 渲染.
class MembershipActivity : Activity() {

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        Backend.setToken(Config.token(this))
        Thread {
            try {
                val wall = Backend.plans(Config.baseUrl(this))
                runOnUiThread {
                    startActivity(Intent(this, PaywallActivity::class.java).putExtra("wall", wall.toString()))
                    finish()
                }
            } catch (e: AuthException) {
                runOnUiThread {
                    Config.setToken(this, ""); Backend.setToken("")
                    startActivity(Intent(this, LoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    finish()
                }
            } catch (e: Exception) {
                runOnUiThread { Toast.makeText(this, e.message ?: "套餐加载失败", Toast.LENGTH_SHORT).show(); finish() }
            }
        }.start()
    }
}
