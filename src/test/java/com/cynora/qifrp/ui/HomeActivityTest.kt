/*
 * Exercises the home screen with a signed-in session: the overview text, the device and mapping
 * rows, refresh on success, failure and expiry, and the console and logout buttons. signedIn
 * scripts all three endpoints and waits for the first load, so a test that changes a reply must
 * refresh to see it.
 */
package com.cynora.qifrp.ui

import android.content.Intent
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynora.qifrp.*
import com.cynora.qifrp.databinding.ActivityHomeBinding
import com.cynora.qifrp.databinding.ItemRowBinding
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private lateinit var activity: HomeActivity
    private lateinit var b: ActivityHomeBinding

    @Before
    fun signedIn() {
        Panel.reset()
        Session.token = "tk"
        Session.email = "me@x.cn"
        Panel.reply("/api/u/overview", """{"plan_summary":"专业版","devices":3,"online_devices":1,"traffic_used_gb":3.456,"traffic_quota_gb":100}""")
        Panel.reply("/api/u/devices", """[{"name":"NAS","status":"online","plan_name":"专业版","os":"Linux"},{"name":"PC","status":"disabled"},{"status":"?"}]""")
        Panel.reply("/api/u/mappings", """[{"name":"web","status":"offline","type":"http","public_url":"https://w.cn"}]""")
        activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // The binding's lookups search the subtree, so it can wrap the content view without
        // knowing the layout's root.
        b = ActivityHomeBinding(activity.requireViewById(android.R.id.content))
        settle { !b.refresh.isRefreshing }
    }

    private fun row(list: android.view.ViewGroup, i: Int) =
        ItemRowBinding(list.getChildAt(i)).run {
            // The last field flags a green badge, which only the online device gets in the
            // expected rows.
            listOf(title.text, badge.text, subtitle.text, badge.currentTextColor == activity.getColor(R.color.green)).joinToString("|")
        }

    private fun started() = shadowOf(activity).nextStartedActivity

    private fun pullToRefresh() {
        // SwipeRefreshLayout has no public trigger, so its private listener field is read and
        // invoked directly; the field name belongs to the library.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(b.refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        settle { !b.refresh.isRefreshing }
    }

    @Test
    fun showsTheOverviewAndTheLists() {
        assertEquals("me@x.cn", b.toolbar.subtitle)
        // One request per endpoint, each carrying the stored token as a bearer header.
        repeat(3) { assertEquals("Bearer tk", Panel.take().getHeader("Authorization")) }
        // 3.456 GB rounds to 3.46, and the mapping counts read 0/0 because the overview reply has
        // no mapping fields.
        assertEquals("套餐：专业版\n设备：1/3 在线\n映射：0/0 在线\n流量：3.46 / 100 GB", b.overviewText.text.toString())
        assertEquals("NAS|在线|专业版 · Linux|true", row(b.deviceList, 0))
        // A missing plan and os leave the left part of the subtitle empty and a dash on the right.
        assertEquals("PC|停用| · —|false", row(b.deviceList, 1))
        // A nameless entry gets a placeholder title, and an unknown status reads as offline.
        assertEquals("设备|离线| · —|false", row(b.deviceList, 2))
        assertEquals("web|离线|http · https://w.cn|false", row(b.mappingList, 0))
    }

    @Test
    fun refreshReplacesTheRowsAndAFailureKeepsThem() {
        Panel.reply("/api/u/devices", "[]")
        pullToRefresh()
        // An empty array leaves one placeholder text view instead of any rows.
        assertEquals("暂无数据", (b.deviceList.getChildAt(0) as TextView).text)
        assertEquals(1, b.mappingList.childCount)
        Panel.reply("/api/u/overview", """{"error":"维护中"}""", 503)
        pullToRefresh()
        assertEquals("维护中", ShadowToast.getTextOfLatestToast())
        // A non-401 failure toasts the server's error text but keeps the old rows and the session.
        assertEquals(1, b.mappingList.childCount)
        assertTrue(Session.isLoggedIn)
    }

    @Test
    fun anExpiredSessionGoesBackToLogin() {
        Panel.reply("/api/u/overview", """{"error":"unauthorized"}""", 401)
        pullToRefresh()
        assertFalse(Session.isLoggedIn)
        assertEquals(LoginActivity::class.java.name, started().component!!.className)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun opensTheWebConsole() {
        b.openConsole.performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW to "https://console.portal.example/", intent.action to intent.dataString)
    }

    @Test
    fun logsOutToTheFormAndHomeNoLongerOpens() {
        b.logout.performClick()
        assertFalse(Session.isLoggedIn)
        // Built from the started intent, the login screen shows its form because no token remains.
        val login = Robolectric.buildActivity(LoginActivity::class.java, started()).setup().get()
        assertTrue(login.requireViewById<TextView>(R.id.email).isShown)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // Without a session, a fresh home screen hands straight over to login.
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
