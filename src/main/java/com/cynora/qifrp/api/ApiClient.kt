/*
 * Sends JSON requests over OkHttp to each configured base URL in turn and returns the parsed body
 * as a JSONObject. request is the single path every call takes. It adds a Bearer header when a
 * token is given, wraps array bodies under the _array key, and turns non-2xx replies into
 * ApiException. The auth and data methods build bodies, call request, and unwrap the token, the
 * user email or the arrays.
 */
package com.cynora.qifrp.api

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/** REST 客户端。
 *  每次请求依次尝试 bases 各条，任一成功即返回；服务端返回的错误（ApiException）直接抛出。
 */
object ApiClient {
    /**
     * The base comes from the qifrp.api system property when it is set. The list has one entry, so
     * the loop runs once.
     */
    private val bases = listOf(
        System.getProperty("qifrp.api") ?: "https://console.panel-host.example"
    )

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    private fun request(method: String, path: String, body: JSONObject?, token: String?): JSONObject {
        var lastErr: Exception? = null
        for (base in bases) {
            try {
                val req = Request.Builder().url(base + path)
                if (!token.isNullOrBlank()) req.header("Authorization", "Bearer $token")
                req.header("Content-Type", "application/json")
                when (method) {
                    "GET" -> req.get()
                    "POST" -> req.post((body?.toString() ?: "{}").toRequestBody(jsonType))
                    else -> req.method(method, (body?.toString() ?: "").toRequestBody(jsonType))
                }
                http.newCall(req.build()).execute().use { resp ->
                    val text = resp.body?.string() ?: ""
                    val obj = when {
                        text.isBlank() -> JSONObject()
                        // Top-level arrays are stored under _array so every caller gets a
                        // JSONObject; devices and mappings read them back from there.
                        text.trimStart().startsWith("[") -> JSONObject().put("_array", JSONArray(text))
                        else -> JSONObject(text)
                    }
                    if (!resp.isSuccessful) throw ApiException(obj.optString("error", "HTTP ${resp.code}"))
                    return obj
                }
            } catch (e: ApiException) {
                // A server error ends the loop at once; only transport or parse failures move on
                // to the next base.
                throw e
            } catch (e: Exception) {
                lastErr = e
            }
        }
        throw ApiException(lastErr?.message ?: "网络不可用")
    }

    // ---- 认证 ----
    fun login(email: String, password: String = "", code: String = ""): Pair<String, String> {
        val body = JSONObject().put("email", email)
        // A non-blank code selects code login, and the password is then not sent.
        if (code.isNotBlank()) body.put("code", code) else body.put("password", password)
        val res = request("POST", "/api/u/login", body, null)
        return res.getString("token") to (res.optJSONObject("user")?.optString("email") ?: email)
    }

    fun sendLoginCode(email: String) {
        request("POST", "/api/u/login/send-code", JSONObject().put("email", email), null)
    }

    // ---- 聚合数据 ----
    fun overview(token: String): JSONObject = request("GET", "/api/u/overview", null, token)
    fun devices(token: String): JSONArray = request("GET", "/api/u/devices", null, token).optJSONArray("_array") ?: JSONArray()
    fun mappings(token: String): JSONArray = request("GET", "/api/u/mappings", null, token).optJSONArray("_array") ?: JSONArray()
}
