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
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start: opens the launcher activity that the manifest names, as Android would, and prints
 * each screen. Given -Demail= and -Dpassword=, it signs in (see README).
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
        val button = login.requireViewById<View>(R.id.login)
        button.performClick()
        settle { button.isEnabled }
        shadowOf(login).nextStartedActivity?.let { show(it) } ?: print(login)
    }

    private fun show(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle { activity.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing != true }
        return activity.also { print(it) }
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            if (v is EditText) println("[${v.hint}: ${v.text}]")
            else if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) v.getChildAt(i).takeIf { it.isShown }?.let(::walk)
        }
        walk(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it") }
    }
}
