package com.cynora.qifrp.api

import com.cynora.qifrp.Panel
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun reset() = Panel.reset()

    private fun failure(call: () -> Unit) = try { call(); null } catch (e: ApiException) { e.message }

    @Test
    fun errorRepliesThrowTheServersTextOrTheStatus() {
        Panel.reply("/api/u/overview", """{"error":"套餐已过期"}""", 403)
        Panel.reply("/api/u/devices", "", 500)
        assertEquals("套餐已过期", failure { ApiClient.overview("t") })
        assertEquals("HTTP 500", failure { ApiClient.devices("t") })
    }

    @Test
    fun arrayRepliesReachTheListsAndOthersGiveEmptyOnes() {
        Panel.reply("/api/u/devices", """[{"name":"a"},{"name":"b"}]""")
        Panel.reply("/api/u/mappings", """{"name":"a"}""")
        assertEquals("b", ApiClient.devices("t").getJSONObject(1).getString("name"))
        assertEquals(0, ApiClient.mappings("t").length())
    }

    @Test
    fun tokenGoesOutAsBearerAndNoneWithoutIt() {
        Panel.reply("/api/u/overview", "{}")
        Panel.reply("/api/u/login", """{"token":"t"}""")
        ApiClient.overview("tk")
        assertEquals("Bearer tk", Panel.take().getHeader("Authorization"))
        ApiClient.login("me@x.cn", password = "pw")
        assertNull(Panel.take().getHeader("Authorization"))
    }

    @Test
    fun aCodeWinsOverThePassword() {
        Panel.reply("/api/u/login", """{"token":"t"}""")
        assertEquals("t" to "me@x.cn", ApiClient.login("me@x.cn", password = "pw", code = "123456"))
        val body = JSONObject(Panel.take().body.readUtf8())
        assertEquals("123456", body.getString("code"))
        assertFalse(body.has("password"))
    }

    @Test
    fun anUnreachableServerEndsInApiException() {
        Panel.routes["/api/u/overview"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        assertFalse(failure { ApiClient.overview("t") }.isNullOrEmpty())
    }
}
