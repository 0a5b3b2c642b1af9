package com.bradedor.cascadeslots

import android.app.Application

import com.bradedor.cascadeslots.tracking.AppsFlyerTracker

/**
 * Application bootstrap. Initialises the AppsFlyer SDK from
 * [onCreate].
 */
class SuperNovaApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Runs before any activity, so the tracker is ready before the first deep-link call.
        AppsFlyerTracker.init(this)
    }
}
