/*
 * Gives typed access to the views of the login screen, the home screen and a list row. Each
 * binding takes an already inflated root and looks up every child once, at construction, with
 * requireViewById. That call throws when an id is absent, so a layout that drops or renames a view
 * fails as soon as its binding is built. The companion inflate methods build the root from the
 * matching layout, while tests instead wrap an activity's existing content view, which works
 * because the lookups search the whole subtree.
 */
package com.cynora.qifrp.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.cynora.qifrp.R

// View-binding classes, written here in place of the ones Android's build generates from the layouts.

class ActivityLoginBinding(val root: View) {
    val email: EditText = root.requireViewById(R.id.email)
    /**
     * Container around the password field; it is hidden in code sign-in mode, as LoginActivityTest
     * checks.
     */
    val passwordLayout: View = root.requireViewById(R.id.passwordLayout)
    val password: EditText = root.requireViewById(R.id.password)
    val codeRow: View = root.requireViewById(R.id.codeRow)
    val code: EditText = root.requireViewById(R.id.code)
    val sendCode: Button = root.requireViewById(R.id.sendCode)
    val error: TextView = root.requireViewById(R.id.error)
    val login: Button = root.requireViewById(R.id.login)
    val toggleMode: Button = root.requireViewById(R.id.toggleMode)

    companion object {
        // Inflated with no parent, so the root gets no layout params until something places it.
        fun inflate(inflater: LayoutInflater) = ActivityLoginBinding(inflater.inflate(R.layout.activity_login, null))
    }
}

class ActivityHomeBinding(val root: View) {
    val toolbar: Toolbar = root.requireViewById(R.id.toolbar)
    val refresh: SwipeRefreshLayout = root.requireViewById(R.id.refresh)
    val overviewText: TextView = root.requireViewById(R.id.overviewText)
    val deviceList: LinearLayout = root.requireViewById(R.id.deviceList)
    val mappingList: LinearLayout = root.requireViewById(R.id.mappingList)
    val openConsole: Button = root.requireViewById(R.id.openConsole)
    val logout: Button = root.requireViewById(R.id.logout)

    companion object {
        fun inflate(inflater: LayoutInflater) = ActivityHomeBinding(inflater.inflate(R.layout.activity_home, null))
    }
}

class ItemRowBinding(val root: View) {
    val title: TextView = root.requireViewById(R.id.title)
    val badge: TextView = root.requireViewById(R.id.badge)
    val subtitle: TextView = root.requireViewById(R.id.subtitle)

    companion object {
        // parent lends its layout params to the row's root; attachToParent is passed through
        // unchanged.
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            ItemRowBinding(inflater.inflate(R.layout.item_row, parent, attachToParent))
    }
}
