/*
 * Robolectric tests for MainActivity, plus shared helpers that other test classes use to launch
 * it, read its game WebView and wait for AppsFlyer tracking. Launching goes through the manifest's
 * launcher intent, optionally after marking the active network as having internet access. That
 * choice decides whether the remote or the local game URL loads. The tests cover the start URL and
 * bridge, back handling, new intents, window insets, and forwarding of pause and resume to the
 * WebView.
 */
package com.bradedor.cascadeslots

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.webkit.WebView

import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities

/** Starts MainActivity from the manifest's launcher intent, with or without an INTERNET network. */
fun launch(online: Boolean = false): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Gives the active network the INTERNET capability. Without it the activity starts the local
    // game, as offlineStartLoadsLocalGame expects.
    if (online) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }
    // The non-null assertion fails the test if the manifest declares no launcher activity for the
    // package.
    val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** Whether the AppsFlyer SDK marks [intent] as consumed within five seconds; it works off the main thread. */
fun tracked(intent: Intent) = (1..50).any {
    // Idling first lets callbacks posted to the main thread run before the af_consumed extra is
    // checked. Each miss sleeps 100 ms, for at most 50 rounds.
    shadowOf(Looper.getMainLooper()).idle()
    intent.hasExtra("af_consumed") || run { Thread.sleep(100); false }
}

/**
 * The non-null assertion fails if the activity's layout has no view with the gameView id.
 */
val ActivityController<MainActivity>.gameView: WebView get() = get().findViewById<WebView>(R.id.gameView)!!

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launcherOpensRemoteGameWithBridge() {
        val view = shadowOf(launch(online = true).gameView)
        assertEquals(GameWebViewClient.REMOTE_URL, view.lastLoadedUrl)
        assertTrue(view.webViewClient is GameWebViewClient)
        assertTrue(view.getJavascriptInterface("SuperNovaNative") is NativeBridge)
    }

    @Test
    fun offlineStartLoadsLocalGame() {
        assertEquals(GameWebViewClient.LOCAL_URL, shadowOf(launch().gameView).lastLoadedUrl)
    }

    @Test
    fun backCallsPageHandlerAndStays() {
        val game = launch()
        // Back goes through the dispatcher. The test expects the page's optional SuperNovaOnBack
        // hook to be evaluated and the activity not to finish.
        game.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(
            "window.SuperNovaOnBack && window.SuperNovaOnBack();",
            shadowOf(game.gameView).lastEvaluatedJavascript,
        )
        assertFalse(game.get().isFinishing)
    }

    @Test
    fun newIntentIsKeptAndTrackedWithoutReload() {
        val game = launch()
        // Loading about:blank first makes any reload triggered by the new intent show up as a
        // changed last URL.
        game.gameView.loadUrl("about:blank")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("cascadeslots://play"))
        game.newIntent(link)
        assertSame(link, game.get().intent)
        assertTrue(tracked(link))
        assertEquals("about:blank", shadowOf(game.gameView).lastLoadedUrl)
    }

    @Test
    fun rootIsPaddedBySystemBarsAndChildrenGetNone() {
        val root = launch().gameView
        // Mask of every system-bar and cutout type, all of which must come out consumed.
        val bars = WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        val insets = WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 63, 0, 0))
            .build()
        val passedOn = ViewCompat.dispatchApplyWindowInsets(root, insets)
        assertEquals(63, root.paddingTop)
        assertEquals(Insets.NONE, passedOn.getInsets(bars))
    }

    @Test
    fun activityPauseAndResumeReachWebView() {
        // Built without setup, so resume and pause can be driven one step at a time and each
        // checked on the WebView.
        val game = Robolectric.buildActivity(MainActivity::class.java).create().start()
        val view = shadowOf(game.gameView)
        game.resume()
        assertTrue(view.wasOnResumeCalled())
        game.pause()
        assertTrue(view.wasOnPauseCalled())
    }
}
