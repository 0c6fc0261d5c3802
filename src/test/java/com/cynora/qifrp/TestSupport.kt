/*
 * Gives the tests two helpers: settle, for waiting on work that finishes on the main thread, and
 * Panel, a single MockWebServer per JVM whose scripted routes answer ApiClient. Panel's init
 * publishes the base URL without its trailing slash as the qifrp.api property.
 */
package com.cynora.qifrp

import android.os.Looper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** Runs the paused main looper until [done] holds. */
fun settle(done: () -> Boolean) {
    // 200 rounds of 25 ms give about five seconds; if done never holds, it returns quietly and the
    // caller's assertions report the failure.
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
}

/** The scripted panel server, replying late; ApiClient reads its base once, so tests call [reset] first. */
object Panel {
    val server = MockWebServer()
    val routes = mutableMapOf<String, MockResponse>()

    init {
        server.dispatcher = object : Dispatcher() {
            // Matches on the full request path, query included; unscripted paths get 404.
            override fun dispatch(request: RecordedRequest) = routes[request.path] ?: MockResponse().setResponseCode(404)
        }
        server.start()
        System.setProperty("qifrp.api", server.url("/").toString().removeSuffix("/"))
    }

    fun reply(path: String, body: String, code: Int = 200) {
        routes[path] = MockResponse().setResponseCode(code).setBody(body).setHeadersDelay(99, TimeUnit.MILLISECONDS)
    }

    fun reset() {
        routes.clear()
        // Drains requests left by earlier tests so that take returns this test's own.
        while (server.takeRequest(0, TimeUnit.SECONDS) != null) Unit
    }

    fun take(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!
}
