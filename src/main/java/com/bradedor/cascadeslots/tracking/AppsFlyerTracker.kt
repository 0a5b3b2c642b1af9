package com.bradedor.cascadeslots.tracking

import android.app.Activity
import android.app.Application
import android.content.Intent

import com.appsflyer.AppsFlyerLib

import com.bradedor.cascadeslots.R

/**
 * Install and deep-link attribution through the AppsFlyer SDK. The dev key is the string resource
 * `appsflyer_dev_key`.
 */
object AppsFlyerTracker {
    fun init(app: Application) {
        AppsFlyerLib.getInstance()
            .init(app.getString(R.string.appsflyer_dev_key), null, app)
            .start(app)
    }

    fun handleDeepLink(activity: Activity, intent: Intent) {
        AppsFlyerLib.getInstance().performOnDeepLinking(intent, activity)
    }
}
