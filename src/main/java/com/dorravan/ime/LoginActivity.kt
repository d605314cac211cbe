package com.dorravan.ime

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

// 登录: 服务器地址 + 后端发的登录令牌 (登录服务本身不在本应用里).
class LoginActivity : Activity() {

    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onCreate(s: Bundle?) {
        super.onCreate(s)
        val url = EditText(this).apply { hint = "服务器地址"; setText(Config.baseUrl(this@LoginActivity)) }
        val token = EditText(this).apply { hint = "登录令牌"; setText(Config.token(this@LoginActivity)) }
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(24), dp(22), dp(18))
            addView(url); addView(token)
        }
        root.addView(Button(this).apply {
            text = "登录"; isAllCaps = false
            setOnClickListener {
                // A refused address saves nothing, the token included.
                try {
                    Config.setBaseUrl(this@LoginActivity, url.text.toString())
                } catch (e: IllegalArgumentException) {
                    Toast.makeText(this@LoginActivity, e.message, Toast.LENGTH_SHORT).show(); return@setOnClickListener
                }
                val t = token.text.toString().trim()
                Config.setToken(this@LoginActivity, t); Backend.setToken(t)
                Toast.makeText(this@LoginActivity, "已登录", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
        setContentView(root)
    }
}
