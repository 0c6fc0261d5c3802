/*
 * Exercises the login screen against the scripted panel: the launcher entry, the skip when a token
 * is stored, password and code sign-in, mode switching, local validation and server refusals.
 * signIn clicks login and waits for the button to come back, which marks the request as done;
 * sentBody then reads what was posted.
 */
package com.cynora.qifrp.ui

import android.view.View
import com.cynora.qifrp.*
import com.cynora.qifrp.databinding.ActivityLoginBinding
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private lateinit var activity: LoginActivity
    private lateinit var b: ActivityLoginBinding

    @Before
    fun open() {
        Panel.reset()
        activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        b = ActivityLoginBinding(activity.requireViewById(android.R.id.content))
    }

    private fun signIn() {
        b.login.performClick()
        settle { b.login.isEnabled }
    }

    /**
     * Waits up to five seconds for the next recorded request, so it must follow the click that
     * sends one.
     */
    private fun sentBody() = JSONObject(Panel.take().body.readUtf8())

    @Test
    fun launcherOpensTheFormAndAStoredTokenSkipsIt() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(LoginActivity::class.java.name, app.packageManager.getLaunchIntentForPackage(app.packageName)!!.component!!.className)
        assertTrue(b.email.isShown && b.password.isShown && b.login.isShown)
        Session.token = "t"
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // With a token already stored, the screen starts home and finishes without the user
        // filling in the form.
        assertEquals(HomeActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    fun signsInWithPassword() {
        Panel.reply("/api/u/login", """{"token":"t1","user":{"email":"me@x.cn"}}""")
        b.email.setText(" me@x.cn ")
        b.password.setText(" pw ")
        signIn()
        val body = sentBody()
        // The email is trimmed before sending, while the password goes exactly as typed, spaces
        // included.
        assertEquals("me@x.cn" to " pw ", body.getString("email") to body.getString("password"))
        // The token and the email from the reply's user object are kept in Session.
        assertEquals("t1" to "me@x.cn", Session.token to Session.email)
        assertEquals(HomeActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }

    private fun toggle(shows: View, hides: View, text: Int) {
        // A stale error is planted so that the check can see a mode switch clear it.
        b.error.text = "old"
        b.toggleMode.performClick()
        assertEquals(View.VISIBLE to View.GONE, shows.visibility to hides.visibility)
        // The toggle button names the other mode, so its text flips with each switch.
        assertEquals(activity.getString(text) to "", b.toggleMode.text to b.error.text.toString())
    }

    @Test
    fun switchesToCodeSendsOneAndSignsInWithIt() {
        Panel.reply("/api/u/login/send-code", "{}")
        Panel.reply("/api/u/login", """{"token":"t2"}""")
        toggle(b.codeRow, b.passwordLayout, R.string.use_password)
        b.email.setText("me@x.cn")
        b.password.setText("unused")
        b.sendCode.performClick()
        // Disabled at once and re-enabled only after the delayed reply, so the wait below covers
        // the request.
        assertFalse(b.sendCode.isEnabled)
        settle { b.sendCode.isEnabled }
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast())
        assertEquals("me@x.cn", sentBody().getString("email"))
        b.code.setText("123456")
        signIn()
        val body = sentBody()
        // In code mode the typed password is left out of the request.
        assertEquals("123456" to false, body.getString("code") to body.has("password"))
        toggle(b.passwordLayout, b.codeRow, R.string.use_code)
    }

    @Test
    fun reportsTheFirstMissingFieldAndSendsNothing() {
        // requestCount is cumulative across tests, so the check compares against this baseline.
        val sent = Panel.server.requestCount
        b.login.performClick()
        assertEquals("请填写邮箱", b.error.text)
        b.email.setText("me@x.cn")
        b.login.performClick()
        assertEquals("请填写密码", b.error.text)
        b.toggleMode.performClick()
        b.login.performClick()
        // After the switch, the code field is required in place of the password.
        assertEquals("请填写验证码", b.error.text)
        b.email.setText("")
        b.sendCode.performClick()
        // Sending a code needs only the email, and it is checked before any request.
        assertEquals("请填写邮箱", b.error.text)
        assertEquals(sent, Panel.server.requestCount)
    }

    @Test
    fun showsTheServersRefusal() {
        Panel.reply("/api/u/login", """{"error":"密码错误"}""", 400)
        b.email.setText("me@x.cn")
        b.password.setText("bad")
        signIn()
        assertEquals("密码错误", b.error.text)
        // A refusal shows the server's text in place, keeps the screen open and stores no session.
        assertFalse(activity.isFinishing || Session.isLoggedIn)
    }
}
