package com.bradedor.cascadeslots

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.webkit.WebViewAssetLoader

import com.bradedor.cascadeslots.databinding.ActivityMainBinding
import com.bradedor.cascadeslots.tracking.AppsFlyerTracker

/**
 * Hosts the game inside a single WebView.
 *
 * On open:
 *  1. WebViewAssetLoader hands the local bundled game to the WebView
 *     through a https://appassets.androidplatform.net URL.
 *  2. The remote game is preferred when a network is available.
 *  3. If remote loading fails, the local bundled game is loaded instead.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var gameClient: GameWebViewClient
    private var haptics: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Handles the launching intent. Later intents arrive through onNewIntent.
        AppsFlyerTracker.handleDeepLink(this, intent)

        // Opt in to edge-to-edge so the WebView fills the entire screen,
        // including behind system bars. The WebView root reacts to insets
        // so the visible play area is padded away from system gestures /
        // status bar text.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The listener is attached after setContentView, so the root is already in the window when
        // insets are requested.
        setInsets(binding.root)

        // Paths under "/assets/" on the asset host map to APK assets. For example, LOCAL_URL
        // serves the asset "game/index.html".
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()

        with(binding.gameView) {
            // Runs on the main thread, because the client posts it to the view.
            gameClient = GameWebViewClient(assetLoader) {
                loadLocalGame()
            }
            webViewClient = gameClient
            webChromeClient = WebChromeClient()
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // The local game arrives over https through the asset loader, so file and content
                // URLs are not needed.
                allowFileAccess = false
                allowContentAccess = false
                // Refuse mixed http content.
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                cacheMode = WebSettings.LOAD_DEFAULT
                useWideViewPort = true
                loadWithOverviewMode = true
                builtInZoomControls = false
                displayZoomControls = false
                setSupportZoom(false)
                // Lets game audio start without a tap.
                mediaPlaybackRequiresUserGesture = false
            }
            // Registered before the first load so the first page already sees the bridge. Every
            // page in this view, local or remote, can reach it.
            addJavascriptInterface(NativeBridge.from(this@MainActivity), "SuperNovaNative")
        }

        // Runs only after the client and settings are in place, so the first load is already under
        // the origin policy.
        openGame()

        // Forward a back gesture into the web game instead of finishing
        // the activity.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back never finishes the activity. If the page defines no SuperNovaOnBack, back
                // does nothing.
                binding.gameView.evaluateJavascript(
                    "window.SuperNovaOnBack && window.SuperNovaOnBack();",
                    null,
                )
            }
        })
    }

    /** Used by [NativeBridge] to gate haptics. */
    fun hapticsAllowed(): Boolean = haptics

    /**
     * Reached from the bridge through runOnUiThread.
     */
    fun onGameVisible(visible: Boolean) {
        if (visible) binding.gameView.onResume() else binding.gameView.onPause()
    }

    private fun openGame() {
        // Once localOnly is set, the remote URL is not tried again.
        if (!gameClient.localOnly && hasNetwork()) {
            binding.gameView.loadUrl(GameWebViewClient.REMOTE_URL)
        } else {
            loadLocalGame()
        }
    }

    private fun loadLocalGame() {
        // Set before loading, so errors from the local bundle cannot start another fallback.
        gameClient.localOnly = true
        binding.gameView.loadUrl(GameWebViewClient.LOCAL_URL)
    }

    private fun hasNetwork(): Boolean {
        val cm = getSystemService(ConnectivityManager::class.java) ?: return false
        val active = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(active) ?: return false
        // The INTERNET capability does not mean the network is reachable. A failed remote load
        // still falls back through the client.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun setInsets(root: View) {
        // A 63 px status bar gives the root 63 px of top padding. The consumed insets are returned
        // as zero so children do not pad a second time.
        ViewCompat.setOnApplyWindowInsetsListener(root) { v, insets ->
            val sb = WindowInsetsCompat.Type.systemBars() or
                WindowInsetsCompat.Type.displayCutout()
            val sbInsets = insets.getInsets(sb)
            v.setPadding(
                sbInsets.left,
                sbInsets.top,
                sbInsets.right,
                sbInsets.bottom,
            )
            WindowInsetsCompat.Builder(insets)
                .setInsets(sb, Insets.NONE)
                .build()
        }
        // Forces a dispatch so the listener runs even if insets were already applied.
        ViewCompat.requestApplyInsets(root)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the intent getter current. The game is not reloaded.
        setIntent(intent)
        AppsFlyerTracker.handleDeepLink(this, intent)
    }

    override fun onResume() {
        super.onResume()
        if (::binding.isInitialized) binding.gameView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity pauses.
        if (::binding.isInitialized) binding.gameView.onPause()
        super.onPause()
    }
}
