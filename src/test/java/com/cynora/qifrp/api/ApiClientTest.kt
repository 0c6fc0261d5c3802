/*
 * Checks ApiClient against scripted panel replies: how failing statuses and dropped connections
 * surface as ApiException, that the list calls accept only JSON arrays, and what a login request
 * carries.
 */
package com.cynora.qifrp.api

import com.cynora.qifrp.*
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    @Before
    fun reset() = Panel.reset()

    // Yields the ApiException message, or null when the call succeeds; any other exception
    // propagates and fails the test.
    private fun failure(call: () -> Unit) = try { call(); null } catch (e: ApiException) { e.message }

    @Test
    fun failuresWithoutErrorTextGiveTheStatusAndUnreachableServersThrowToo() {
        Panel.reply("/api/u/devices", "", 500)
        // The connection drops after the request, so no status arrives; the only check is that a
        // non-empty ApiException message comes back.
        Panel.routes["/api/u/overview"] = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        assertEquals("HTTP 500", failure { ApiClient.devices("t") })
        assertFalse(failure { ApiClient.overview("t") }.isNullOrEmpty())
    }

    @Test
    fun onlyArrayRepliesFillTheLists() {
        Panel.reply("/api/u/devices", """[{"name":"a"},{"name":"b"}]""")
        Panel.reply("/api/u/mappings", """{"name":"a"}""")
        assertEquals("b", ApiClient.devices("t").getJSONObject(1).getString("name"))
        // An object where an array is expected yields an empty list, not an error.
        assertEquals(0, ApiClient.mappings("t").length())
    }

    @Test
    fun loginSendsACodeOverThePasswordAndNoToken() {
        Panel.reply("/api/u/login", """{"token":"t"}""")
        // The reply has no user, so the returned email is the one passed in.
        assertEquals("t" to "me@x.cn", ApiClient.login("me@x.cn", password = "pw", code = "123456"))
        val request = Panel.take()
        assertNull(request.getHeader("Authorization"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("123456" to false, body.getString("code") to body.has("password"))
    }
}
