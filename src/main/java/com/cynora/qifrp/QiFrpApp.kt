/*
 * Starts the app by initializing Session storage before any component reads it.
 */
package com.cynora.qifrp

import android.app.Application

class QiFrpApp : Application() {
    override fun onCreate() {
        super.onCreate()
        Session.init(this)
    }
}
