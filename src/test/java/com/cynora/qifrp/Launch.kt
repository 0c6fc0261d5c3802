package com.cynora.qifrp

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: runs the app under Robolectric as Android would, from the launcher activity that the
 * manifest names, and prints each screen. Given -Demail= and -Dpassword=, it signs in.
 * mvn test -Dtest=Launch -Dqifrp.api=http://127.0.0.1:8080 -Demail=… -Dpassword=…
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val login = show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        val email = System.getProperty("email") ?: return
        login.requireViewById<EditText>(R.id.email).setText(email)
        login.requireViewById<EditText>(R.id.password).setText(System.getProperty("password").orEmpty())
        println("-- tap 登录")
        val button = login.requireViewById<View>(R.id.login)
        button.performClick()
        settle { button.isEnabled }
        shadowOf(login).nextStartedActivity?.let { show(it) } ?: print(login)
    }

    private fun show(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle { activity.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing != true }
        return activity.also { print(it) }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is EditText) println("[${v.hint}: ${v.text}]")
            else if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
    }
}
