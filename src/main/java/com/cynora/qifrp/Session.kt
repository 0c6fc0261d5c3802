/*
 * Keeps the login token and email in private SharedPreferences. init must run before any property
 * or clear is used, because prefs is lateinit.
 */
package com.cynora.qifrp

import android.content.Context
import android.content.SharedPreferences

/** 持久化会话：token + email（SharedPreferences）。 */
object Session {
    private const val PREF = "qifrp_session"
    private lateinit var prefs: SharedPreferences

    fun init(ctx: Context) {
        prefs = ctx.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
    }

    var token: String
        get() = prefs.getString("token", "") ?: ""
        set(v) { prefs.edit().putString("token", v).apply() }
    var email: String
        get() = prefs.getString("email", "") ?: ""
        set(v) { prefs.edit().putString("email", v).apply() }

    fun clear() = prefs.edit().clear().apply()
    /**
     * A token made only of whitespace counts as logged out.
     */
    val isLoggedIn: Boolean get() = token.isNotBlank()
}
