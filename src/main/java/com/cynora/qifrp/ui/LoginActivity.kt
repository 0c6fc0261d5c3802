/*
 * Signs a user in by email plus either a password or an emailed code, then stores the returned
 * token and email in Session and opens HomeActivity. The toggle flips byCode, which decides which
 * input row is shown and which login call is made. The send-code button asks the server to email a
 * code to the entered address. Each network call runs on the IO dispatcher inside lifecycleScope,
 * and its button stays disabled until the call ends.
 */
package com.cynora.qifrp.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.cynora.qifrp.R
import com.cynora.qifrp.Session
import com.cynora.qifrp.api.ApiClient
import com.cynora.qifrp.api.ApiException
import com.cynora.qifrp.databinding.ActivityLoginBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * False means password mode. The value is read again when the login request block runs, not
     * copied when the button is tapped.
     */
    private var byCode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // An existing session skips this screen. finish() keeps it out of the back stack, and the
        // early return means binding is never inflated on this path.
        if (Session.isLoggedIn) {
            startActivity(Intent(this, HomeActivity::class.java))
            finish(); return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.toggleMode.setOnClickListener {
            byCode = !byCode
            binding.passwordLayout.visibility = if (byCode) View.GONE else View.VISIBLE
            binding.codeRow.visibility = if (byCode) View.VISIBLE else View.GONE
            binding.toggleMode.setText(if (byCode) R.string.use_password else R.string.use_code)
            // Clears any message left over from the other mode.
            binding.error.text = ""
        }

        binding.sendCode.setOnClickListener {
            val email = binding.email.text?.toString()?.trim().orEmpty()
            // An empty email is rejected before any request is made, so the button is never
            // disabled.
            if (email.isEmpty()) { binding.error.text = "请填写邮箱"; return@setOnClickListener }
            binding.sendCode.isEnabled = false
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) { ApiClient.sendLoginCode(email) }
                    Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    binding.error.text = e.message
                } finally {
                    binding.sendCode.isEnabled = true
                }
            }
        }

        binding.login.setOnClickListener {
            val email = binding.email.text?.toString()?.trim().orEmpty()
            val password = binding.password.text?.toString().orEmpty()
            val code = binding.code.text?.toString()?.trim().orEmpty()
            // Checks run in order and only the first failure is shown. For example, an empty email
            // with an empty password shows only the email message. In code mode the password field
            // is ignored.
            when {
                email.isEmpty() -> { binding.error.text = "请填写邮箱"; return@setOnClickListener }
                !byCode && password.isEmpty() -> { binding.error.text = "请填写密码"; return@setOnClickListener }
                byCode && code.isEmpty() -> { binding.error.text = "请填写验证码"; return@setOnClickListener }
            }
            binding.login.isEnabled = false
            binding.error.text = ""
            lifecycleScope.launch {
                try {
                    // login returns a pair. The session stores the email from the server, not the
                    // text that was typed.
                    val (token, userEmail) = withContext(Dispatchers.IO) {
                        if (byCode) ApiClient.login(email, code = code)
                        else ApiClient.login(email, password = password)
                    }
                    Session.token = token
                    Session.email = userEmail
                    startActivity(Intent(this@LoginActivity, HomeActivity::class.java))
                    finish()
                } catch (e: ApiException) {
                    binding.error.text = e.message
                } catch (e: Exception) {
                    // Exceptions without a message get a generic login-failed text. ApiException
                    // messages are shown as they are.
                    binding.error.text = e.message ?: "登录失败"
                } finally {
                    // Runs on success too, even after finish() has been called.
                    binding.login.isEnabled = true
                }
            }
        }
    }
}
