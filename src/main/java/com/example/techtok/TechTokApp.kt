/*
 * Loads settings and creates notification channels when the process starts, before components run.
 */
package com.example.techtok

import android.app.Application

class TechTokApp : Application() {
    override fun onCreate() {
        super.onCreate()
        AppSettings.init(this)
        Notifier.ensureChannels(this)
    }
}
