/*
 * Drives the app headlessly from system properties: an optional token, comma-separated name=text
 * fields typed into the first screen, and comma-separated view names tapped in turn. After launch
 * and after each tap, follow waits for the screen to settle, then chases explicitly started
 * activities until a screen starts nothing.
 */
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

/** The start (see README): opens the manifest's launcher activity and prints each screen it reaches. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Resolves a view id from its resource name at run time, so properties can name views.
     */
    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    /**
     * An unset property gives an empty list, and empty pieces from stray commas are dropped.
     */
    private fun list(name: String) = System.getProperty(name).orEmpty().split(",").filter { it.isNotEmpty() }

    @Test
    fun start() {
        // Set before launch so that a stored session can send the launcher straight past the login
        // form.
        System.getProperty("token")?.let { Session.token = it }
        var screen = show(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        for (field in list("type")) {
            // limit = 2 keeps any further '=' inside the typed text; an entry without '=' makes
            // the destructuring throw.
            val (name, text) = field.split("=", limit = 2)
            screen.requireViewById<EditText>(id(name)).setText(text)
        }
        for (name in list("tap")) {
            println("-- tap $name")
            val view = screen.requireViewById<View>(id(name))
            view.performClick()
            // Buttons stay disabled while their request runs, so waiting for re-enable waits for
            // the reply.
            settle { view.isEnabled }
            screen = follow(screen)
        }
    }

    private fun show(intent: Intent): Activity = follow(
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get())

    private fun follow(activity: Activity): Activity {
        // A screen without a refresh view gives null, which counts as settled.
        settle { activity.findViewById<SwipeRefreshLayout>(R.id.refresh)?.isRefreshing != true }
        // nextStartedActivity consumes the intent, so each start is followed once; with none, this
        // screen is the final one and is printed.
        val next = shadowOf(activity).nextStartedActivity ?: return activity.also { print(it) }
        println("${activity.javaClass.simpleName} -> ${next.component?.className ?: "${next.action} ${next.data}"}")
        // Only explicit intents are built. An implicit one, such as a browser view, is only
        // logged, and the current screen is kept without being printed again.
        return if (next.component != null) show(next) else activity
    }

    private fun print(activity: Activity) {
        println("== ${activity.javaClass.simpleName}")
        fun walk(v: View) {
            if (v is EditText) println("[${v.hint}: ${v.text}]")
            else if (v is TextView && v.text.isNotEmpty()) println(v.text)
            if (v is ViewGroup) for (i in 0 until v.childCount) v.getChildAt(i).takeIf { it.isShown }?.let(::walk)
        }
        walk(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("(toast) $it"); ShadowToast.reset() }
    }
}
