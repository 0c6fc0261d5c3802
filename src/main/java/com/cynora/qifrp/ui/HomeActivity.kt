/*
 * Shows the signed-in user's home screen: an account summary plus device and mapping lists, all
 * fetched through ApiClient with the token held in Session. onCreate checks the session, wires the
 * refresh, console and logout controls, then calls load. load fetches three JSON payloads off the
 * main thread and hands them to renderOverview and renderList. renderList turns each array element
 * into a row through a caller-supplied mapper that uses statusLabel.
 */
package com.cynora.qifrp.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.cynora.qifrp.R
import com.cynora.qifrp.Session
import com.cynora.qifrp.api.ApiClient
import com.cynora.qifrp.api.ApiException
import com.cynora.qifrp.databinding.ActivityHomeBinding
import com.cynora.qifrp.databinding.ItemRowBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class HomeActivity : AppCompatActivity() {
    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a session, this redirects and returns before binding is inflated, so none of the
        // code below runs.
        if (!Session.isLoggedIn) {
            startActivity(Intent(this, LoginActivity::class.java))
            finish(); return
        }
        binding = ActivityHomeBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.subtitle = Session.email

        // Pull-to-refresh re-runs the same load used at startup.
        binding.refresh.setOnRefreshListener { load() }
        binding.openConsole.setOnClickListener { openConsole() }
        binding.logout.setOnClickListener {
            // The session is cleared before navigating, so a later launch of this screen redirects
            // to login at the check above.
            Session.clear()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }
        load()
    }

    /** 打开 Web 控制台（Custom Tabs，失败时交给系统浏览器） */
    private fun openConsole() {
        val url = "https://console.portal.example/"
        // If launchUrl throws any exception, the URL is handed to a plain ACTION_VIEW intent
        // instead.
        try {
            CustomTabsIntent.Builder().build().launchUrl(this, Uri.parse(url))
        } catch (e: Exception) {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }

    private fun load() {
        // The spinner is turned on before the coroutine starts, and the finally block turns it off
        // on every outcome.
        binding.refresh.isRefreshing = true
        lifecycleScope.launch {
            try {
                val token = Session.token
                // The three requests run one after another. The first one that fails skips all
                // rendering, so the screen keeps whatever it showed before.
                val ov = withContext(Dispatchers.IO) { ApiClient.overview(token) }
                val devices = withContext(Dispatchers.IO) { ApiClient.devices(token) }
                val mappings = withContext(Dispatchers.IO) { ApiClient.mappings(token) }

                renderOverview(ov)
                // Each mapper returns a title, a badge and a subtitle, with defaults filling any
                // missing fields.
                renderList(binding.deviceList, devices) { o ->
                    Triple(o.optString("name", "设备"),
                        statusLabel(o.optString("status")),
                        o.optString("plan_name", "") + " · " + o.optString("os", "—"))
                }
                renderList(binding.mappingList, mappings) { o ->
                    Triple(o.optString("name", "映射"),
                        statusLabel(o.optString("status")),
                        o.optString("type", "") + " · " + o.optString("public_url", "—"))
                }
            } catch (e: ApiException) {
                // An auth failure is detected only from the message text: either "401" or a
                // case-insensitive "unauthorized". It logs the user out, while any other
                // ApiException just shows its message.
                if (e.message?.contains("401") == true || e.message?.contains("unauthorized", true) == true) {
                    Session.clear()
                    startActivity(Intent(this@HomeActivity, LoginActivity::class.java))
                    finish()
                } else Toast.makeText(this@HomeActivity, e.message, Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                // Any other failure, including a JSONException from parsing, is shown as a toast,
                // with fallback text when it has no message.
                Toast.makeText(this@HomeActivity, e.message ?: "加载失败", Toast.LENGTH_LONG).show()
            } finally {
                binding.refresh.isRefreshing = false
            }
        }
    }

    private fun renderOverview(ov: JSONObject) {
        binding.overviewText.text = buildString {
            append("套餐：").append(ov.optString("plan_summary", "—")).append('\n')
            // optInt yields 0 for absent keys, so 3 of 5 devices online shows as "3/5 在线", and an
            // empty overview shows "0/0".
            append("设备：").append(ov.optInt("online_devices")).append('/').append(ov.optInt("devices")).append(" 在线\n")
            append("映射：").append(ov.optInt("online_mappings")).append('/').append(ov.optInt("mappings")).append(" 在线\n")
            // Used traffic is shown to two decimals, so 1.5 becomes "1.50". A missing value comes
            // from optDouble as NaN.
            append("流量：").append("%.2f".format(ov.optDouble("traffic_used_gb")))
                .append(" / ").append(ov.optInt("traffic_quota_gb")).append(" GB")
        }
    }

    /** 把 JSONArray 渲染成 {标题,徽章,副标题} 的行列表 */
    private fun renderList(container: LinearLayout, arr: JSONArray, map: (JSONObject) -> Triple<String, String, String>) {
        // Old rows are removed first, so a refresh replaces the list rather than appending to it.
        container.removeAllViews()
        // An empty array shows one grey placeholder text and no rows.
        if (arr.length() == 0) {
            val empty = TextView(this).apply {
                text = "暂无数据"
                setTextColor(ContextCompat.getColor(this@HomeActivity, R.color.secondary))
                textSize = 13f
            }
            container.addView(empty); return
        }
        val inflater = LayoutInflater.from(this)
        for (i in 0 until arr.length()) {
            // getJSONObject throws if an element is not an object, which aborts rendering of the
            // rest of the list.
            val o = arr.getJSONObject(i)
            val (title, badge, sub) = map(o)
            val row = ItemRowBinding.inflate(inflater, container, false)
            row.title.text = title
            row.badge.text = badge
            row.subtitle.text = sub
            // 在线徽章用绿色点缀
            if (badge == "在线") row.badge.setTextColor(ContextCompat.getColor(this, R.color.green))
            container.addView(row.root)
        }
    }

    /**
     * Only "online" and "disabled" have their own labels. Any other value, including the empty
     * string that optString returns for a missing field, reads as offline.
     */
    fun statusLabel(status: String): String = when (status) {
        "online" -> "在线"
        "disabled" -> "停用"
        else -> "离线"
    }
}
