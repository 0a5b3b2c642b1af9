package com.bradedor.cascadeslots

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The start (see README), not a test: does Android's part under Robolectric. It starts the launcher
 * activity that the manifest names or, with -Dlink=URI, what a VIEW intent with that link resolves
 * to, then each activity that one starts, and prints each and the URL that its game view loaded.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        var intent: Intent? = System.getProperty("link")
            ?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)).addCategory(Intent.CATEGORY_BROWSABLE) }
            ?: app.packageManager.getLaunchIntentForPackage(app.packageName)
        while (intent != null) {
            val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(name) as Class<Activity>
            val activity = Robolectric.buildActivity(type, intent).setup().get()
            println("Started $name")
            activity.findViewById<WebView?>(R.id.gameView)
                ?.let { println("Game view loaded ${shadowOf(it).lastLoadedUrl}") }
            intent = shadowOf(activity).nextStartedActivity
        }
    }
}
